package afrl.phoenix.channel;

import java.io.IOException;

/**
 * Adds lifecycle hooks to Channel. Implementations that need none may treat these calls as no-ops.
 */
public interface ManagedChannel extends Channel {
   
   /**
    * Force channel to flush its memory or file buffers.
    * Not required for every type of Channel.
    */
   void flush() throws IOException;
   
   /**
    * Initialize a channel.
    * Not required for every type of Channel.
    */
   void initialize() throws IOException;
   
   /**
    * Shutdown a channel.
    * Not required for every type of Channel.
    */
   void shutdown() throws IOException;
   
}
