package com.belbelio.android.util;

import android.text.TextUtils;

public class StringUtils {
	
	public static String capitalizeFirst(String str) {
		// Null or empty input yields "", never null. Only the first character changes, so "hello
		// world" gives "Hello world".
		if(str == null || str.length() == 0) return "";
		char first = str.charAt(0);
		if(Character.isUpperCase(first)) {
			return str;
		} else {
			return Character.toUpperCase(first) + str.substring(1);
		}
	}
	
	public static String formatStringResource(int resId, String arg) {
		// String.format throws if the resource's specifier does not fit the argument, for example
		// %d here or %s with formatIntResource's int still works but %d with a String does not.
		return String.format(VykeUtils.getString(resId), arg);
	}
	
	public static String formatIntResource(int resId, int arg) {
		return String.format(VykeUtils.getString(resId), arg);
	}

    public static String getInitials(String title) {
        if (TextUtils.isEmpty(title)) return "?";
        String[] words = title.split(" ");
        if(words != null && words.length > 0) {
            String first = null, second = null;
            for(String part : words) {
                if(!TextUtils.isEmpty(part)) {
                    if(first == null) {
                        // second is overwritten by each later word, so the result pairs the first
                        // and last words: "mary ann smith" gives "MS".
                        first = part.substring(0, 1);
                    } else {
                        second = part.substring(0, 1);
                    }
                }
            }
            if(first != null) {
                if(second != null) {
                    return new String(first + second).toUpperCase();
                } else {
                    return first.toUpperCase();
                }
            } else {
                return "?";
            }
        }
        // Reached when the title is only spaces, because split drops trailing empty strings and
        // returns an empty array.
        return "?";
    }
}
