package afrl.phoenix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;

/**
 * A json-simple ContainerFactory whose objects keep the order of their fields.
 *
 */
public final class OrderedJSONContainerFactory implements ContainerFactory
{
	@Override
	@SuppressWarnings("rawtypes")
	public Map createObjectContainer()
	{
		return new LinkedHashMap<>();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List creatArrayContainer()
	{
		return new ArrayList<>();
	}
}
