/*
 * Serializable record for one display entry. The id, label, address and serial are fixed at
 * construction, while the purchase status can change and starts as NotPurchased. getShortLabel
 * builds a compact label from the stored one.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;

import java.io.Serializable;

class DisplayItem implements Serializable {


    private final String id;
    private final String serial;
    private final String label;
    private final String address;
    private PurchaseState status = PurchaseState.NotPurchased;

    public String getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

    public PurchaseState getStatus() {
        return this.status;
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Example: "Office PC host-ABC" gives "Office PC ABC (dorrorex - display monitor)". The last
     * word before the first '-' is dropped, and the text up to the second '-' is appended.
     */
    public String getShortLabel(Context context) {

        // Entries whose id matches the default license's string keep the full label.
        if (this.getId().equals(BillingManager.DEFAULT_LICENSE.toString())) {
            return label;
        }

        try {
            // The display prefix resource, the monitor suffix and newlines are stripped before
            // splitting, so they don't end up in the pieces.
            String pre_format = label.replace(context.getString(R.string.displayPrefix), "");
            String new_format = pre_format.replace(" (dorrorex - display monitor)", "");
            String str = new_format.replace("\n", "");

            String[] raw_split = str.split("-")[0].split(" ");
            String str_pre = "";
            for (int i = 0; i < raw_split.length - 1; i++) {
                str_pre = str_pre + raw_split[i] + " ";
            }

            str = str_pre + str.split("-")[1] + " (dorrorex - display monitor)";
            return str;
        } catch (Exception e) {
            return label;
        }
    }

    public void setStatus(PurchaseState status) {
        this.status = status;
    }


    public DisplayItem(
            String id,
            String label,
            String address,
            String serial
    ) {
        this.id = id;
        this.label = label;
        this.address = address;
        this.serial = serial;
    }

    public enum PurchaseState {
        NotPurchased, SingleNextToPurchase, Purchased, Inconsistent
    }

}
