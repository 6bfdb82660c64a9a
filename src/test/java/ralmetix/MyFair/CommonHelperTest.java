package ralmetix.MyFair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import myfairserver.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.model.ActivationResult;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.EventInfo;
import ralmetix.MyFair.model.ScanInfo;
import ralmetix.MyFair.webservice.GsonUtils;

/**
 * The CommonHelper rules other jobs rest on: the server's feature codes switch the settings that
 * gate the screens, and every lead is backed up in the format the settings screen lists and resends.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {

	private final Context context = Harness.context();

	@Test
	public void featureCodesSwitchTheSettingsTheServerNames() throws Exception {
		JsonObject codes = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(ReplacementServer.DATA_FILE)), "UTF-8"))
				.getAsJsonObject().getAsJsonObject("FeatureCodes");
		for (Map.Entry<String, ?> code : codes.entrySet()) {
			CommonHelper.setActivationFeatures(context, new int[] { Integer.parseInt(code.getKey()) }, true);
			for (Map.Entry<String, ?> other : codes.entrySet()) {
				String setting = codes.get(other.getKey()).getAsString();
				assertEquals(code.getKey() + " / " + setting, other.getKey().equals(code.getKey()), PreferenceHelper.getPreferenceBooleanValue(context, setting));
			}
		}
		// an event without features leaves the settings as they are
		CommonHelper.setActivationFeatures(context, null, true);
		assertTrue(PreferenceHelper.getPreferenceBooleanValue(context, codes.get("14").getAsString()));
		CommonHelper.toggleOperationSettings(context, false);
		assertFalse(PreferenceHelper.getPreferenceBooleanValue(context, "enableScan"));
	}

	@Test
	public void leadsAreBackedUpAndQueuedAgainFromTheBackup() throws Exception {
		CommonHelper.init(context);
		ActivationResult activation = new ActivationResult();
		activation.setActivationCode("DEMO1");
		activation.setCompanyID("C100");
		EventInfo event = new EventInfo();
		event.setEventID("E1");
		event.setActivationCode(activation);
		CommonHelper.setSelectedEvent(event);
		String[] chips = { "B1001", "BLIVE-9" };
		for (String chip : chips) {
			BCardInfo card = new BCardInfo();
			card.setBCardChip(chip);
			card.setScanID(UUID.randomUUID());
			card.setScanDate(new Date());
			card.setBLiveTag(chip.startsWith("BLIVE"));
			CommonHelper.backupLeadScan(context, card);
		}
		// the settings screen lists BCR/<name>.<ext>.bak as <name>
		File backup = new File(Environment.getExternalStorageDirectory(), "BCR/E1.json.bak");
		assertTrue(backup.exists());

		CommonHelper.resendBackedUpLeads(backup.getAbsolutePath());
		List<QueueItem> items = CommonHelper.getDBManager(context).getQueueItems();
		Set<String> resent = new TreeSet<String>();
		for (QueueItem item : items) {
			ScanInfo scan = GsonUtils.createGson().fromJson(item.getContent(), ScanInfo.class);
			resent.add(scan.getBCard().getBCardChip());
			assertEquals("DEMO1", scan.getEvent().getActivationCode().getActivationCode());
			assertEquals("C100", item.getCompanyName());
			assertEquals(scan.getBCard().getBCardChip().startsWith("BLIVE") ? 12 : 7, item.getItemType());
		}
		assertEquals(new TreeSet<String>(Arrays.asList(chips)), resent);
	}
}
