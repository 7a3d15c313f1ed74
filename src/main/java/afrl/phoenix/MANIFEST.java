/*
 * Reads build metadata once, when the class loads, from the manifest of the jar that holds this
 * class, and exposes it as public static strings. The static block starts from built-in defaults,
 * replaces each one that the manifest defines, and then assigns the results to the constants. When
 * the class is not loaded from a jar, the defaults are kept. Vendor, name, symbolic name and
 * description fall back to fixed text, and the remaining fields fall back to empty strings.
 */
package afrl.phoenix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MANIFEST
{
	MF;

	private final static Logger LOGGER = LoggerFactory.getLogger(MANIFEST.class);
	
	private final static String CREATED_BY = "Created-By";
	private final static String X_COMPILE_TARGET_JDK = "X-Compile-Target-JDK";
	private final static String BND_LAST_MODIFIED = "Bnd-LastModified";
	private final static String BUNDLE_DATE = "Bundle-Date";
	private final static String BUNDLE_VERSION = "Bundle-Version";
	private final static String BUNDLE_DESCRIPTION = "Bundle-Description";
	private final static String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
	private final static String BUNDLE_VENDOR = "Bundle-Vendor";
	private final static String BUNDLE_NAME = "Bundle-Name";
	
	public final static String Vendor;
	public final static String Name;
	public final static String SymbolicName;
	public final static String Description;
	public final static String Version;
	public final static String Date;
	public final static String LastModified;
	public final static String Compile_Target_JDK;
	public final static String Build_JDK;

	// The public constants are assigned in the finally block so that they
	// are always initialized, falling back to defaults when the manifest
	// cannot be read.
	static 
	{
		final Properties props = new Properties(); 
		String vendor = "AFRL/RISA";
		String name = "Phoenix_Nimble_Basic";
		String symbolicName = "afrl.phoenix";
		String description = "A Framework for Constructing Information Management Services";
		String version = "";
		String date = "";
		String lastModified = "";
		String compileTargetJdk = "";
		String buildJdk = "";
		
		try
		{
			final Class<?> clazz = MANIFEST.class;
			final String className = clazz.getSimpleName() + ".class";
			// The resource name is resolved relative to this class's package, so the resulting URL
			// points at this exact class file.
			final String classPath = clazz.getResource(className).toString();
			
			if (classPath.startsWith("jar")) 
			{
				// Everything up to and including the last '!' names the jar itself, so
				// "jar:file:/lib/p.jar!/afrl/phoenix/MANIFEST.class" becomes
				// "jar:file:/lib/p.jar!/META-INF/MANIFEST.MF".
				final String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
				try (InputStream manifest = new URL(manifestPath).openStream())
				{
					// Properties treats ':' as a separator and skips the whitespace after it, so
					// the manifest line "Bundle-Version: 1.0" yields the key Bundle-Version with
					// the value "1.0".
					props.load(manifest);
				}
				// Each attribute missing from the manifest keeps its current default.
				name = props.getProperty(BUNDLE_NAME, name);
				vendor = props.getProperty(BUNDLE_VENDOR, vendor);
				symbolicName = props.getProperty(BUNDLE_SYMBOLIC_NAME, symbolicName);
				description = props.getProperty(BUNDLE_DESCRIPTION, description);
				version = props.getProperty(BUNDLE_VERSION, version);
				date = props.getProperty(BUNDLE_DATE, date);
				lastModified = props.getProperty(BND_LAST_MODIFIED, lastModified);
				compileTargetJdk = props.getProperty(X_COMPILE_TARGET_JDK, compileTargetJdk);
				buildJdk = props.getProperty(CREATED_BY, buildJdk);
			}
		}
		catch (IOException e)
		{
			LOGGER.error("Error occurred processing the Manifest file: " + e.getMessage());
		}
		finally
		{
			Vendor = vendor;
			Name = name;
			SymbolicName = symbolicName;
			Description = description;
			Version = version;
			Date = date;
			LastModified = lastModified;
			Compile_Target_JDK = compileTargetJdk;
			Build_JDK = buildJdk;
		}
	}
}
