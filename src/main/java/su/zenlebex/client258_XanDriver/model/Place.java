/*
 * Describes a location as coordinates, street address parts, an optional name and a markup amount
 * that is either absolute or a percentage, all kept in a public PlaceData. formatAddress builds
 * the display text that toString also returns. toJson and fromJson convert to and from JSON,
 * writing optional fields only when they are non-empty. squaredDistanceTo and hasCoordinates work
 * on the raw longitude and latitude.
 */
package su.zenlebex.client258_XanDriver.model;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.data.PlaceData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Place extends ParcelableJsonObject {

	public PlaceData data;
	public static final Parcelable.Creator<Place> CREATOR = new ParcelableCreatorFactory<Place>().createCreator(Place.class);

	public Place() {
		data = new PlaceData();
	}
	public Place(PlaceData data) {
		this.data = data;
	}
	public Place(Double longitude, Double latitude) {
		this();
		data.longitude = longitude;
		data.latitude = latitude;
	}

	/**
	 * Builds "city, street" and then appends house, floor, apartment and entrance, the last three
	 * through localized format strings from resources; for example, city "Town", street "Main St"
	 * and house "5" give "Town, Main St, 5" before any floor text is added.
	 */
	public String formatAddress (Context context) {
		if (data == null) return "";
		String street = data.street != null ? data.street : "";
		if (!CommonUtils.isEmpty(data.cityName)) {
			street = String.format("%s, %s", data.cityName, street);
		}
		// With neither city nor street the result is empty even when house or apartment are set,
		// while a city without a street leaves "Town, " and formatting continues.
		if (street.isEmpty())
			return street;

		if (!CommonUtils.isEmpty(data.house)) {
			street = String.format("%s, %s", street, data.house);
		}
		if (!CommonUtils.isEmpty(data.floor)) {
			street = String.format("%s, %s", street, String.format(Locale.US, context.getString(R.string.floor), data.floor));
		}
		if (!CommonUtils.isEmpty(data.apartment)) {
			street = String.format("%s, %s", street, String.format(Locale.US, context.getString(R.string.apartment), data.apartment));
		}
		if (!CommonUtils.isEmpty(data.entrance)) {
			street = String.format("%s, %s", street, String.format(Locale.US, context.getString(R.string.place_entrance), data.entrance));
		}
		return street;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("latitude", data.latitude);
			result.put("longitude", data.longitude);
			result.put("street", data.street);
			if (data.cityName != null && !data.cityName.isEmpty()) {
				result.put("cityName", data.cityName);
			}
			if (data.house != null && !data.house.isEmpty()) {
				result.put("house", data.house);
			}
			if (data.entrance != null && !data.entrance.isEmpty()) {
				result.put("entrance", data.entrance);
			}
			if (data.apartment != null && !data.apartment.isEmpty()) {
				result.put("apartment", data.apartment);
			}
			if (data.floor != null && !data.floor.isEmpty()) {
				result.put("floor", data.floor);
			}
			if (data.name != null && !data.name.isEmpty()) {
				result.put("name", data.name);
			}
			// Markup is written only when it is positive, the same test hasMarkup uses, while
			// isMarkupInPercent is always written.
			if (data.markup != null && data.markup.signum() > 0) {
				result.put("markup", data.markup);
			}
			result.put("isMarkupInPercent", data.markupInPercent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public void fromJson(JSONObject root) {
		try {
			if (root.has("name") && !root.isNull("name"))
				setName(root.getString("name"));
			if (root.has("cityName") && !root.isNull("cityName"))
				setCityName(root.getString("cityName"));
			if (root.has("street") && !root.isNull("street"))
				setStreet(root.getString("street"));
			if (root.has("house") && !root.isNull("house"))
				setHouse(root.getString("house"));
			// Entrance falls back to the porch key when the entrance key is absent or null.
			if (root.has("entrance") && !root.isNull("entrance"))
				setEntrance(root.getString("entrance"));
			else if (root.has("porch") && !root.isNull("porch"))
				setEntrance(root.getString("porch"));
			if (root.has("apartment") && !root.isNull("apartment"))
				setApartment(root.getString("apartment"));
			if (root.has("floor") && !root.isNull("floor"))
				setFloor(root.getString("floor"));
			if (root.has("latitude") && !root.isNull("latitude"))
				setLatitude(root.getDouble("latitude"));
			if (root.has("longitude") && !root.isNull("longitude"))
				setLongitude(root.getDouble("longitude"));
			// The markup is read as a string and parsed into a BigDecimal, so it never passes
			// through a double.
			if (root.has("markup") && !root.isNull("markup"))
				setMarkup(new BigDecimal(root.getString("markup")));
			if (root.has("isMarkupInPercent") && !root.isNull("isMarkupInPercent"))
				setMarkupInPercent(root.getBoolean("isMarkupInPercent"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares x with longitude and y with latitude and skips the square root, so results are only
	 * good for ordering; point (3, 4) against longitude 0, latitude 0 gives 25. Missing
	 * coordinates give 0, the same as an exact match.
	 */
	public double squaredDistanceTo(PointF point) {
		return (getLongitude() == null || getLatitude() == null) ? 0 : (point.x - getLongitude()) * (point.x - getLongitude()) + (point.y - getLatitude()) * (point.y - getLatitude());
	}

	public String getEntrance () {
		return data.entrance;
	}

	public String getHouse () {
		return data.house;
	}

	public Double getLatitude () {
		return data.latitude;
	}

	public Double getLongitude () {
		return data.longitude;
	}

	public BigDecimal getMarkup() {
		return data.markup;
	}

	public String getName () {
		return data.name;
	}

	public String getStreet () {
		return data.street;
	}

	@Override
	public String toString() {
		// Uses the application context from App, so formatting works without a Context from the
		// caller.
		return formatAddress(App.getAppContext());
	}

	/**
	 * A zero latitude or longitude counts as missing, so (0.0, 37.5) returns false.
	 */
	public boolean hasCoordinates () {
		return getLongitude() != null && getLatitude() != null && getLongitude() != 0 && getLatitude() != 0;
	}

	public boolean hasMarkup() {
		return data != null && data.markup != null && data.markup.signum() > 0;
	}

	public boolean isMarkupInPercent() {
		return data.markupInPercent;
	}

	public void setApartment (String apartment) {
		this.data.apartment = apartment;
	}

	public void setCityName(String value) {
		this.data.cityName = value;
	}

	/**
	 * Values that CommonUtils.isEmpty accepts are stored as given and others are trimmed, as
	 * setHouse, setName and setStreet also do.
	 */
	public void setEntrance (String entrance) {
		data.entrance = CommonUtils.isEmpty(entrance) ? entrance : entrance.trim();
	}

	public void setFloor (String floor) {
		data.floor = floor;
	}

	public void setHouse (String house) {
		data.house = CommonUtils.isEmpty(house) ? house : house.trim();
	}

	public void setLatitude (Double latitude) {
		data.latitude = latitude;
	}

	public void setLongitude (Double longitude) {
		data.longitude = longitude;
	}

	public void setMarkup(BigDecimal value) {
		data.markup = value;
	}

	public void setMarkupInPercent(boolean value) {
		data.markupInPercent = value;
	}

	public void setName (String name) {
		data.name = CommonUtils.isEmpty(name) ? name : name.trim();
	}

	public void setStreet (String street) {
		data.street = CommonUtils.isEmpty(street) ? street : street.trim();
	}
}
