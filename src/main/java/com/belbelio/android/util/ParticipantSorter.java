package com.belbelio.android.util;

import com.zalteria.sdk.android.Participant;

import java.util.Collections;
import java.util.List;

/**
 * Orders chat participants by display name, ignoring case; participants without a name go last.
 */
public class ParticipantSorter {

    public void sort(List<Participant> participants) {
        Collections.sort(participants, (a, b) -> {
            String first = a == null ? null : a.getDisplayName();
            String second = b == null ? null : b.getDisplayName();
            if (first == null || second == null) {
                return first == null ? (second == null ? 0 : 1) : -1;
            }
            return first.compareToIgnoreCase(second);
        });
    }
}
