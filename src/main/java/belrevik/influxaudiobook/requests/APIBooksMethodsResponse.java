/*
 * Turns a books reply into Book objects. The string is parsed to JSON and its data array is read
 * through JSONHeaderResponse, and each element that is a JSON object becomes a Book. The resulting
 * list is then stored on the user manager, and the raw reply is saved to shared preferences.
 */
package belrevik.influxaudiobook.requests;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIBooksMethodsResponse {
	private Context context = null;

	public APIBooksMethodsResponse(Context context) {
		this.context = context;
	}

	/**
	 * When the reply yields no JSON object or no data array, the result is null and nothing is
	 * stored. An empty array gives an empty list, which is still stored and saved.
	 */
	public List<Book> parseGetBooksResponse(String responseString) {
		JSONParserManager jsonParser = new JSONParserManager(context, getClass().getName());
		List<Book> listBooksReturned = null;

		try {
			JSONObject json = jsonParser.convertStringToJSONObject(responseString);

			if (json != null) {
				JSONHeaderResponse jsonHeader = new JSONHeaderResponse(json);

				if (jsonHeader.getDataArray() != null) {
					listBooksReturned = new ArrayList<>();
					JSONObject subObject;

					for (int i = 0; i < jsonHeader.getDataArray().length(); i++) {
						subObject = jsonHeader.getDataArray().optJSONObject(i);

						// Elements that are not JSON objects are skipped, so the list can be
						// shorter than the array.
						if (subObject != null) {
							String picture = "picture:" + subObject.optString("name");
							AsyncHttpClient.log.w("PICTURES", picture);
							listBooksReturned.add(new Book(subObject));
						}
					}

					InfluxAudioBookApplication.getUserManager().setListBooks(listBooksReturned);
					SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.BOOKS_RESPONSE, responseString);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listBooksReturned;
	}

}
