/*
 * Keeps one shared registry that maps a widget type string to the parser registered for it.
 * Parsers are added under the value of their getName, and callers later look them up by that same
 * type string.
 */
package com.cynolin.mobiliteam.core.parsers.factory;

import com.cynolin.mobiliteam.core.exception.WidgetParserNotFound;

import java.util.HashMap;
import java.util.Map;

public class ComponentParserFactory {
	/**
	 * Private, so the only instance is the one getInstance creates lazily on its first call and
	 * returns on every later call.
	 */
	private ComponentParserFactory() {
	}

	/**
	 * A second parser with the same name replaces the first one in the map.
	 */
	public void addComponentParser(WidgetDataObjectParser parser) {
		parsers.put(parser.getName(),parser);
	}

	private static ComponentParserFactory parserFactory;
	public static ComponentParserFactory getInstance(){
		if(parserFactory==null){
			parserFactory=new ComponentParserFactory();
		}
		return parserFactory;
	}
	private Map<String,WidgetDataObjectParser> parsers=new HashMap<>();
	/**
	 * An unregistered type throws WidgetParserNotFound instead of returning null.
	 */
	public WidgetDataObjectParser   getWidgetDataObjectParser(String type) throws WidgetParserNotFound {
		if(!parsers.containsKey(type)){
			throw  new WidgetParserNotFound("Parser Not Found for type :"+type);
		}
		return parsers.get(type);
	}

}
