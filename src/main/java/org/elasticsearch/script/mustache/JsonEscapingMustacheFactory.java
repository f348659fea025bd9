package org.elasticsearch.script.mustache;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheException;

import java.io.IOException;
import java.io.Writer;

final class JsonEscapingMustacheFactory extends DefaultMustacheFactory {

    /*
     * Use a JSON encoded string instead of the HTML encoded string for param values
     */
    @Override
    public void encode(String value, Writer writer) {
        try{
            writer.write(JsonStringEncoder.getInstance().quoteAsString(value));
        } catch (IOException e){
        	throw new MustacheException("Failed to encode value: " + value);
        }
    }

}
