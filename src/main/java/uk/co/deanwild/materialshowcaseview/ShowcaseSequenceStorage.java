package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named sequence's progress in SharedPreferences: the count of items dismissed so far (0 when
 * never started), or SEQUENCE_FINISHED once the whole sequence has run.
 */
public class ShowcaseSequenceStorage {

  public static final int SEQUENCE_FINISHED = -1;
  private static final String PREFS_NAME = "showcase_sequences";

  private final SharedPreferences prefs;
  private final String key;

  public ShowcaseSequenceStorage(Context context, String sequenceName) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    key = "status_" + sequenceName;
  }

  public int getSequenceStatus() {
    return prefs.getInt(key, 0);
  }

  public void setSequenceStatus(int status) {
    prefs.edit().putInt(key, status).apply();
  }

  public void markSequenceFinished() {
    setSequenceStatus(SEQUENCE_FINISHED);
  }
}
