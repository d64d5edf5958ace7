/*
 * Small helpers for progress percentages, scale-mode parsing and cached thumbnail names.
 */
package com.bmob.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ScaleModel;

public class TransferUtils {

	/**
	 * Integer division truncates, so 2 of 3 gives 66; a total of 0 throws ArithmeticException.
	 */
	public static int calculateProgress(int current, int total) {
		return current * 100 / total;
	}

	/**
	 * Reads comma-separated id:width:height entries, so "1:100:100,2:60:40" gives two models; null
	 * or empty input gives an empty list.
	 */
	public static List<ScaleModel> parseScaleModels(String value) {
		List<ScaleModel> models = new ArrayList<ScaleModel>();
		if (!TextUtils.isEmpty(value)) {
			for (String item : value.split(",")) {
				String[] parts = item.split(":");
				models.add(new ScaleModel(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
			}
		}
		return models;
	}

	/**
	 * If an id repeats, the model listed last wins.
	 */
	public static Map<Integer, ScaleModel> toScaleModelMap(List<ScaleModel> models) {
		Map<Integer, ScaleModel> map = new HashMap<Integer, ScaleModel>();
		for (ScaleModel model : models) {
			map.put(model.getId(), model);
		}
		return map;
	}

	/**
	 * The same path and numbers always give the same name, which lets a cached thumbnail be found
	 * again.
	 */
	public static String getThumbnailFileName(String path, int first, int second, int third) {
		return Integer.toHexString(path.hashCode()) + "_" + first + "_" + second + "_" + third + ".jpg";
	}
}
