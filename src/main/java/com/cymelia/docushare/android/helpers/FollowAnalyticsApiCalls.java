package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowAnalyticsApiCalls {

	private final HttpHandlerHelper httpHandler;
	private String TAG;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            android context, its class name is used as log tag
	 */
	public FollowAnalyticsApiCalls(Context context) {
		// The log tag is the class name of the given context.
		TAG = context.getClass().getSimpleName();

		final String accessToken = "Token YOUR_API_TOKEN";
		final String contentType = "application/json";
		httpHandler = new HttpHandlerHelper(accessToken, contentType);

	}

	/**
	 * Get a list containing information about all purposes.
	 */
	public ArrayList<PurposeApiModel> GetPurposeInformation() throws JSONException {
		// Making a request to url and getting response
		final String appId = "YOUR_APP_ID";
		String url = "https://api.follow-apps.com/api/apps/" + appId + "/data_wallet/purposes";
		String jsonStr = httpHandler.makeServiceCall(url);

		Log.e(TAG, "Response form url: " + jsonStr);

		// Returns null when there is no response, when success is false, or when result is missing
		// or null. A missing success key or an element of the wrong type throws JSONException,
		// which is logged and rethrown.
		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// Checking that request was successful
				Boolean successful = jsonObj.getBoolean("success");
				if (successful) {
					if (jsonObj.has("result") && !jsonObj.isNull("result")) {
						// Getting result node
						JSONArray resultArray = jsonObj.getJSONArray("result");
						final int resultLength = resultArray.length();
						// List containing object for each element of API
						// response
						ArrayList<PurposeApiModel> allPurposeApiModels = new ArrayList<PurposeApiModel>();

						// looping through all results

						for (int i = 0; i < resultLength; i++) {
							// creating object for current result. Containing
							// information about the purpose
							String purposeTitle = "";
							String purposeDescription = "";
							Set<String> purposeCategoriesNames = new HashSet<String>();

							JSONObject c = resultArray.getJSONObject(i);
							// extract fields
							if (c.has("title") && !c.isNull("title")) {
								JSONObject titleObject = c.getJSONObject("title");
								if (titleObject.has("en") && !titleObject.isNull("en")) {
									purposeTitle = titleObject.getString("en");
								}
							}
							if (c.has("description") && !c.isNull("description")) {
								JSONObject descriptionObject = c.getJSONObject("description");
								if (descriptionObject.has("en") && !descriptionObject.isNull("en")) {
									purposeDescription = descriptionObject.getString("en");
								}
							}
							if (c.has("data_elements") && !c.isNull("data_elements")) {
								JSONArray data_elements = c.getJSONArray("data_elements");
								// Category names go into a set, so duplicates collapse and order
								// is lost.
								purposeCategoriesNames = new HashSet<String>();
								for (int j = 0; j < data_elements.length(); j++) {
									JSONObject element = data_elements.getJSONObject(j);
									if (element.has("data_category") && !element.isNull("data_category")) {
										JSONObject data_category = element.getJSONObject("data_category");
										if (data_category.has("technical_name") && !data_category.isNull("technical_name")) {
											String categoryName = data_category.getString("technical_name");
											purposeCategoriesNames.add(categoryName);
										}
									}

								}

							}

							// create temporally structure containing extracted
							// information
							PurposeApiModel purpose = new PurposeApiModel(purposeTitle, purposeDescription, purposeCategoriesNames);

							// add it to the result array

							allPurposeApiModels.add(purpose);
						}

						return allPurposeApiModels;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Json parsing error: " + e.getMessage());
				throw e;
			}

		} else {
			Log.e(TAG, "Couldn't get json from server.");
		}

		return null;
	}

	/**
	 * Inner non-static classes, so every instance needs an enclosing FollowAnalyticsApiCalls.
	 */
	public class PurposeApiModel {

		public String purposeTitle = "";
		public String purposeDescription = "";
		public Set<String> purposeCategoriesNames = new HashSet<String>();

		public PurposeApiModel(String purpostTitle, String purposeDescription, Set<String> purposeCategoriesNames) {
			this.purposeTitle = purpostTitle;
			this.purposeDescription = purposeDescription;
			this.purposeCategoriesNames = purposeCategoriesNames;
		}
	}

	public class CategoryApiModel {

		public String categoryTechnicalName = "";
		public String categoryDescription = "";

		public CategoryApiModel(String filteredCategoryTechnicalName, String filteredCategoryDescription) {
			this.categoryTechnicalName = filteredCategoryTechnicalName;
			this.categoryDescription = filteredCategoryDescription;
		}
	}
	
	/**
	 * Get a list containing information about all categories.
	 */
	public ArrayList<CategoryApiModel> GetCategoryInformation() throws JSONException {
		// Making a request to url and getting response
		final String appId = "YOUR_APP_ID";
		String url = "https://api.follow-apps.com/api/apps/" + appId + "/data_wallet/categories";
		String jsonStr = httpHandler.makeServiceCall(url);

		Log.e(TAG, "Response form url: " + jsonStr);

		// Same null-return and exception rules as GetPurposeInformation.
		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// Checking that request was successful
				Boolean successful = jsonObj.getBoolean("success");
				if (successful) {
					if (jsonObj.has("result") && !jsonObj.isNull("result")) {
						// Getting result node
						JSONArray resultArray = jsonObj.getJSONArray("result");
						final int resultLength = resultArray.length();
						// List containing object for each element of API
						// response
						ArrayList<CategoryApiModel> allCategoryApiModels = new ArrayList<CategoryApiModel>();

						// looping through all results

						for (int i = 0; i < resultLength; i++) {
							// creating object for current result. Containing
							// information about the category
							String categoryTechnicalName = "";
							String categoryDescription = "";
							

							JSONObject c = resultArray.getJSONObject(i);
							// extract fields
							if (c.has("technical_name") && !c.isNull("technical_name")) {
								categoryTechnicalName = c.getString("technical_name");
							}
							 
							if (c.has("description") && !c.isNull("description")) {
								JSONObject descriptionObject = c.getJSONObject("description");
								if (descriptionObject.has("en") && !descriptionObject.isNull("en")) {
									categoryDescription = descriptionObject.getString("en");
								}
							}
						

							// create temporally structure containing extracted
							// information
							CategoryApiModel category = new CategoryApiModel(categoryTechnicalName, categoryDescription);

							// add it to the result array

							allCategoryApiModels.add(category);
						}

						return allCategoryApiModels;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Json parsing error: " + e.getMessage());
				throw e;
			}

		} else {
			Log.e(TAG, "Couldn't get json from server.");
		}

		return null;
	}

}
