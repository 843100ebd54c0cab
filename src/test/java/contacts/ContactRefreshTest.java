// The contact list's refresh once a contact has loaded in the background (no screen shows the list,
// so it is run through the classes).
package contacts;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class ContactRefreshTest {

    // A row removed above a contact while it loads moves it up; the refresh finds it there and
    // leaves the other rows as they are.
    @Test
    public void refreshAfterAnEarlierRowIsRemovedKeepsTheOtherContacts() {
        ContactListModel list = new ContactListModel("a", "b", "c", "d");
        ContactLoader loading = new ContactLoader(list, "c", 2);
        list.removeItem(0);
        new ContactRefresh(loading).run();
        assertEquals(Arrays.asList("b", "c", "d"), list.getList());
    }
}
