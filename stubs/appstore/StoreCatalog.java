// Stand-in for the app stores' servers, shared by the billing stand-ins: the product catalog is
// the JSON array in the file that the system property "store.catalog" names, one object per
// product: {"id", "title", "price" (formatted), "currency", "micros", "type": "inapp" or "subs"}.
// Every purchase is unpaid unless a test's own call to markPaid says otherwise.
package appstore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreCatalog {
    private static final Set<String> s_paidProductIds = new HashSet<>();

    /**
     * The catalog's entry for that id, or null.
     */
    public static JSONObject find(String productId) {
        try {
            String path = System.getProperty("store.catalog");
            JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("id").equals(productId)) return products.getJSONObject(i);
            }
        } catch (Exception e) {
            android.util.Log.d("StoreCatalog", "no catalog: " + e);
        }
        return null;
    }

    /**
     * For tests only.
     */
    public static void markPaid(String productId) {
        s_paidProductIds.add(productId);
    }

    public static boolean isPaid(String productId) {
        return s_paidProductIds.contains(productId);
    }
}
