package app.model;

/**
 * A delivery register entry kept offline: the same data as a delivery protocol entry, stored under
 * the type name "TDexecMatDeliveryRegister".
 */
public class TDexecMatDeliveryRegister extends DeliveryItem {

    public TDexecMatDeliveryRegister() {
    }

    @Override
    public String getObjectId() {
        return "TDexecMatDeliveryRegister";
    }
}
