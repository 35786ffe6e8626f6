/*
 * Reads an ADDRESS object into a display name and index-ordered lists of phone numbers and e-mail
 * addresses. The superclass constructor parses the JSON and calls validate(), which fills all four
 * fields. Only numbered fields are read, and each value is kept with its digit;
 * IndexedString.asArray turns such a list back into an array positioned by that digit.
 */
package de.fentaro.gww.client_lib.json;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class JAddress extends JGWObject {

    public static final String MAILFIELDSTR = "MAILFIELDSTR";
    public static final String PHONEFIELDSTR = "PHONEFIELDSTR";

    private String firstName;
    private String name;
    // Filled in validate(), which the super constructor runs before field initializers would.
    private ArrayList<IndexedString> phones;
    private ArrayList<IndexedString> emails;

    public JAddress(String jsonString) {
        super(jsonString);
    }

    public JAddress(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public boolean validate() {
        // Any other objectType, including a missing one, makes the object invalid and leaves all
        // four fields null.
        if (!isObjectOfType(GW_OBJECT_TYPE_ADDRESS)) {
            return false;
        }
        firstName = hasField(GW_KEY_FIRST_NAME) ? getField(GW_KEY_FIRST_NAME) : "";
        name = hasField(GW_KEY_NAME) ? getField(GW_KEY_NAME) : "";
        phones = new ArrayList<IndexedString>();
        emails = new ArrayList<IndexedString>();

        //check for up to 10 phones/emails
        for (int i = 0; i < 10; i++) {
            // Keys are the prefix plus one digit, from MAILFIELDSTR0 to MAILFIELDSTR9; a missing
            // number leaves a gap, so indexes need not be contiguous.
            if (hasField(MAILFIELDSTR + i)) {
                emails.add(new IndexedString(i, getField(MAILFIELDSTR + i)));
            }
            if (hasField(PHONEFIELDSTR + i)) {
                phones.add(new IndexedString(i, getField(PHONEFIELDSTR + i)));
            }
        }
        //sort to ensure a logical order
        Collections.sort(emails);
        Collections.sort(phones);
        return true;
    }

    /**
     * With both name parts absent this returns a single space.
     */
    public String getName() {
        return firstName + " " + name;
    }

    public ArrayList<IndexedString> getPhones() {
        return phones;
    }

    public ArrayList<IndexedString> getEmails() {
        return emails;
    }

    public static class IndexedString implements Comparable<IndexedString> {
        public final String value;
        public final int index;

        public IndexedString(int index, String value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public int compareTo(IndexedString other) {
            // Orders by index only, so two entries with the same index compare equal whatever
            // their values.
            return index < other.index ? -1 : (index == other.index ? 0 : 1);
        }

        /**
         * The array length is the highest index plus one: indexes 1 and 3 give length 4 with slots
         * 0 and 2 null, and an empty list gives an empty array.
         */
        public static String[] asArray(ArrayList<IndexedString> strings) {
            //each value is placed at its own index, gaps stay null
            int max = -1;
            for (IndexedString s : strings) {
                if (max < s.index) {
                    max = s.index;
                }
            }
            String[] data = new String[max + 1];
            for (IndexedString s : strings) {
                data[s.index] = s.value;
            }
            return data;
        }
    }
}
