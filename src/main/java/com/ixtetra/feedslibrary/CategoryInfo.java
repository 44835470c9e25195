/*
 * Maps raw feed category strings to app categories. init stores the regex matchers in the given
 * order and builds a catch-all default. getCategoryInfo lowercases and trims the raw string, tries
 * each matcher in order and caches the result for that string. All state is static, and init must
 * run before addCategory or getCategoryInfo, because they use the maps it creates.
 */
package com.ixtetra.feedslibrary;

import com.ixtetra.utils.log.Log;

import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CategoryInfo {

	private String appCategory;
	private int defaultThumbnailResourceId;
	private String categoryMatcher;
	private static Map<String, CategoryInfo> info;
	private static int genericThumbIconResId;
	private static CategoryInfo defaultCategory;
	/**
	 * Cache from each normalized raw string to its result, misses included, so each string is
	 * matched only once until init runs again.
	 */
	private static Map<String, CategoryInfo> rawCategoriesMap;
	
	private static final String TAG = "CategoryInfo";
	/**	
	 * Initialize the category list. It should contain ordered CategoryInfo objects. The first matching is used
	 * @param categories The ordered list of regular expressions to categories association
	 * @param genericThumbIconResId The generic category thumbnail resource
	 */
	public static void init(List<CategoryInfo> categories, int genericThumbIconResId) {
		info = new LinkedHashMap<String, CategoryInfo>();
		rawCategoriesMap = new HashMap<String, CategoryInfo>();
		CategoryInfo.genericThumbIconResId = genericThumbIconResId;
		for (CategoryInfo category : categories) {
			addCategory(category);
		}
		// The default is not put into info, so its "*" is never tried as a pattern.
		defaultCategory = new CategoryInfo("*", "OTHER", genericThumbIconResId);
	}
	
	public CategoryInfo(String categoryMatcher, String appCategory, int defaultThumbnailResourceId) {
		this.appCategory = appCategory;
		this.defaultThumbnailResourceId = defaultThumbnailResourceId;
		this.categoryMatcher = categoryMatcher;
	}
	public String getAppCategory() {
		return appCategory;
	}
	public int getDefaultThumbnailResourceId() {
		return defaultThumbnailResourceId;
	}
	
	public String getCategoryMatcher() {
		return categoryMatcher;
	}
	
	public static int getGenericThumbIconResId() {
		return genericThumbIconResId;
	}
	public static CategoryInfo getCategoryInfo(String rawCategory) {
		CategoryInfo res;
		// Before init, defaultCategory is still null, so null is what is returned then.
		if ((rawCategory == null) || (rawCategoriesMap == null))
			return defaultCategory;
		String s = rawCategory.toLowerCase().trim();
		res = rawCategoriesMap.get(s);
		if (res == null) {
			Set<String> keys = info.keySet();
			for  (String cat : keys) {
				try {
					// Pattern.matches must match the whole string. For example, "sport.*" matches
					// "sports news", but "sport" does not match "sports". s is lowercased, so
					// matchers need lowercase literals.
					boolean b = Pattern.matches(cat, s);
					if (b) {
						res = info.get(cat);
						rawCategoriesMap.put(s, res);
						return res;
					}
				} catch (Exception e) {
					//This situation should not occur
					Log.error(TAG, "Cannot match category", e);
					// A pattern that fails ends the search with the default, even if a later
					// matcher would match.
					rawCategoriesMap.put(s,  defaultCategory);
					return defaultCategory;
				}
			}
			rawCategoriesMap.put(s,  defaultCategory);
			return defaultCategory;
		}
		return res;
	}
		
	public static void addCategory(CategoryInfo categoryInfo) {
		String matcher = categoryInfo.getCategoryMatcher();
		// A matcher already present is replaced in place; LinkedHashMap keeps its first position.
		// Results already cached are not recomputed.
		info.put(matcher, categoryInfo);
	}
}
