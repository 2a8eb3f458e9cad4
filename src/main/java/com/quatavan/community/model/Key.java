/*
 * Checks a card ID against the admin card IDs stored in private SharedPreferences "admin_card"
 * under "admin_card_ids".
 */
package com.quatavan.community.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Key {

    public static Boolean verifyAdminCard(Context context,String cardId) {
        Set<String> cardSet = new HashSet<>();
        SharedPreferences cardShared = context.getSharedPreferences("admin_card", Context.MODE_PRIVATE);
        // A missing entry gives null, which leaves cardSet empty, so every card is rejected until
        // IDs are stored.
        Set<String> cards = cardShared.getStringSet("admin_card_ids", null);
        if (cards != null && cards.size() > 0) {
            Iterator<String> it = cards.iterator();
            while (it.hasNext()) {
                String card = it.next();
                cardSet.add(card);
            }
        }
        // The match is exact and case-sensitive.
        if (!cardSet.contains(cardId)) {
            return false;
        }
        return true;
    }
}
