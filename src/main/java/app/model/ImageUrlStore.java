/*
 * Keeps a map from image variable names to URLs in the local cache under one fixed key; each
 * update reads the map, changes it and puts it back. extractImageNames collects variable names
 * from the ng-src attributes of img tags, and replaceImageUrls swaps their values for the stored
 * URLs.
 */
package app.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.text.PatternMatcher;
import storage.LocalCache;
import html.HtmlElement;
import html.HtmlParser;
import util.StringUtils;

public class ImageUrlStore {

	String storageKey = "IwBrowserStorageImagesMap";
	LocalCache storage = LocalCache.getInstance();

	public ImageUrlStore() {
		storage = LocalCache.getInstance();
	}
	
	private String extractVariableName(String ngSrc){
		PatternMatcher pat = new PatternMatcher("^\\{\\{variables\\.iwvar_.*[\\}\\}]$");
		if( pat.matches(ngSrc) ){
			List<String> split = StringUtils.split(ngSrc, ".");
			// For "{{variables.iwvar_logo}}", the second dot-separated piece "iwvar_logo}}" loses
			// its last two characters, the closing braces, giving "iwvar_logo".
			String imageVarName = split.get(1).substring(0, split.get(1).length()-2);
			if(imageVarName.startsWith("iwvar_")){
				return imageVarName;
			}
		}
		return null;
	}

	public ArrayList<String> extractImageNames(String html){
		HtmlParser parser = new HtmlParser();
		HtmlElement parse = parser.parse(new StringReader(html));	
		Vector elementsByTagName = parse.getElementsByTagName("img", Integer.MAX_VALUE);
		ArrayList<String> imgNames = new ArrayList<String>();
		for (Object o : elementsByTagName) {
			HtmlElement e = (HtmlElement) o;
			System.out.println(e.toString());
			String ngSrc = e.getAttribute("ng-src");
			if( ngSrc != null ){
				ngSrc = extractVariableName(ngSrc);
				if( ngSrc != null)
					imgNames.add(ngSrc);
			}
		}

		return imgNames;
	}

	public String getImageUrl(String variableName){
		// Returns "" rather than null for a null name, a missing map or a missing entry.
		if (variableName == null)
			return "";

		String url = null;
		HashMap<String,String> imgUrlMap = (HashMap<String, String>) storage.get(storageKey);
		if(imgUrlMap == null){
			return "";
		}else{
			url = imgUrlMap.get(variableName);
		}

		if(url == null){
			return "";
		}

		return url;		
	}

	public HashMap<String, String> replaceImageUrls(ArrayList<String> imgNames, HashMap<String, String> values) {
		for (String varName : imgNames) {
			
			// The document's value for the variable, not the variable name, is the key into the
			// stored map, and values is changed in place.
			String url = getImageUrl(values.get(varName));
			values.put(varName, url);
		}
		return values;
	}

	public void removeImage(String e) {
		HashMap<String,String> imgUrlMap = (HashMap<String, String>) storage.get(storageKey);
		if(imgUrlMap == null)
			return;
		// If no entry holds this URL, the fallback key is removed instead and the map is written
		// back anyway; with several matches, only the first one the iteration meets is removed.
		String varName = "No_Url";
		for (Map.Entry<String, String> entry : imgUrlMap.entrySet()) {
			if(e.equals(entry.getValue())){
				varName = entry.getKey();
				break;
			}
		}
		imgUrlMap.remove(varName);
		storage.put(storageKey, imgUrlMap);
	}

	public void putImage(String documentVarName, String url) {
		HashMap<String,String> imgUrlMap = (HashMap<String, String>) storage.get(storageKey);
		if(imgUrlMap == null){
			imgUrlMap = new HashMap<String,String>();
			imgUrlMap.put(documentVarName, url);
		}else{
			imgUrlMap.put(documentVarName, url);
		}
		storage.put(storageKey, imgUrlMap);
	}
}
