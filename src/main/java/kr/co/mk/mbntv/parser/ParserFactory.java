/*
 * Holds one ConfigParser and one JsonParser, created when the class loads, and hands the same
 * instances to every caller.
 */
package kr.co.mk.mbntv.parser;

public class ParserFactory {

    private static final ConfigParser CONFIG_PARSER = new ConfigParser();
    private static final JsonParser JSON_PARSER = new JsonParser();

    public static ConfigParser getConfigParser() {
        return CONFIG_PARSER;
    }

    public static JsonParser getJsonParser() {
        return JSON_PARSER;
    }
}
