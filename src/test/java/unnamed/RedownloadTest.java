package unnamed;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.store.data.Notification;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A pack downloaded again (J11, J21): its package and asset rows (ActiveAndroid) are replaced,
 * not repeated, and its "downloaded" notification replaces the earlier one.
 */
@RunWith(RobolectricTestRunner.class)
public class RedownloadTest {

    @Before
    public void newProcess() throws Exception {
        // A new process starts without the notifications an earlier test loaded
        AppTests.newProcess(NotificationStore.class);
    }

    @Test
    public void packDownloadedTwiceKeepsOneCopyAndOneNotification() throws Exception {
        final String link = "mhtcl://package?packageID=101";
        // The store sync with its notifications, as at start
        assertTrue(StoreManager.getInstance().loadStoreData(1 | 1 << 5, false, true));
        waitFor(() -> !StoreManager.getInstance().loading && StoreManager.getInstance().packages != null
                && NotificationStore.getInstance().notifications != null);
        AssetStoreTest.download(101);
        waitFor(() -> live(link) == 1);
        AssetStoreTest.download(101);
        waitFor(() -> new Select().from(Notification.class).where("action = ?", link).execute().size() == 2);

        assertEquals(3, AssetRepository.findPackage(101).getAssetList().size());
        assertEquals(3, new Select().from(Asset.class).where("packageId = ?", 101).execute().size());
        assertEquals(1, count(NotificationStore.getInstance().notifications, link));
        // As the notification screen reads them after a restart
        waitFor(() -> live(link) == 1);
        NotificationStore.getInstance().loadNotifications();
        assertEquals(1, count(NotificationStore.getInstance().notifications, link));
    }

    static int live(String link) {
        return new Select().from(Notification.class).where("action = ?", link).where("isDeleted = ?", 0)
                .execute().size();
    }

    static int count(List<Notification> notifications, String link) {
        int n = 0;
        for (Notification notification : notifications)
            if (notification.getAction().equals(link))
                n++;
        return n;
    }
}
