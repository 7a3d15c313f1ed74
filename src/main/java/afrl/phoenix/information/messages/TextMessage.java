package afrl.phoenix.information.messages;

import java.nio.charset.Charset;

/**
 * TextMessage implements a String in a form that can be used by an Information Service.
 */
public interface TextMessage extends Message {

    String getText();
    
    /**
     * The charset getBytes uses to encode getText.
     */
    Charset getCharset();

    @Override
    byte[] getBytes();
}
