/*
 * Builds an option map from command-line arguments by pairing each "--name" token with the next
 * plain token, trimmed.
 */
package com.talronor.util.update.installer.parsers;

import java.util.HashMap;
import java.util.Map;

public class CommandArgsParser {
	private String[] args;
	
	public CommandArgsParser(String[] args){
		this.args = args;
	}

	public Map<String,String> getOptions(){
		Map<String,String> options = new HashMap<String,String>();
		String key ="";
		for (String item : args) {
			if (item.startsWith("--")){
				// A pending key with no value is replaced, so "--a --b x" gives only b=x.
				key = item.substring(2);
			} else{
				// Values with no pending key are dropped, and a repeated key keeps its last value.
				if (!key.isEmpty()){
					options.put(key, item.trim());
					key = "";
				}
			}
		}
		return options;
	}
	
}
