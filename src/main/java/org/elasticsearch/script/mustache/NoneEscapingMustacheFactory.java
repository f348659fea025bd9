/*
 * Writes Mustache parameter values to the output unchanged, with no escaping; a write failure
 * becomes a MustacheException that names the value.
 */
package org.elasticsearch.script.mustache;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheException;

import java.io.IOException;
import java.io.Writer;

final class NoneEscapingMustacheFactory extends DefaultMustacheFactory {

    /*
     * Skip HTML escaping
     */
    @Override
    public void encode(String value, Writer writer) {
        try{
        	writer.write(value);
        } catch (IOException e){
        	throw new MustacheException("Failed to encode value: " + value);
        }
    }

}
