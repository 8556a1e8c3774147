/*
 * Robolectric tests that seed questions into the database, set the login type in the default
 * shared preferences, start MainActivity and then tap views in the question list to check which
 * share button a row shows and what Intent a tap starts. Each test writes its data and login type
 * before startMain. Tests that share a photo then wait in photoLoaded until the row has kept its
 * own copy of it. The Facebook case also fakes an installed Facebook app through the package
 * manager and content resolver shadows, so that the SDK's ShareDialog reports it can show media.
 * The last tests call app classes directly: sorting answers by star count, measuring a square
 * icon, and saving an answer with FirebaseRaplyGrid before reading the tree back.
 */
package com.lanranex.photoquestion;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanranex.photoquestion.RecModule.FirebaseRaplyGrid;
import com.lanranex.photoquestion.RecModule.MAinItemComparator;
import com.lanranex.photoquestion.RecModule.MainItem;
import com.lanranex.photoquestion.RecModule.MessageBlockUser;
import com.lanranex.photoquestion.element.MaterialFavoriteButton;
import com.lanranex.photoquestion.fragments.ItemListFragment;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.xinlan.imageeditlibrary.picchooser.SquareIconImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 sharing own questions and the author's profile link; J13 the public calls. */
public class ShareTest extends AppTest {
    /**
     * Base timestamp in ms for seeded questions; T + 1 makes a question newer than one at T, so it
     * lands at row 0 in the newest-first list.
     */
    private static final long T = 1500000000000L;

    private static void loginType(String type) {
        // The tests show this value decides which share button a row shows; commit() writes
        // synchronously, so the value is stored before startMain runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("USER_LOGIN_TYPE", type).commit();
    }

    /** The list's row at position (newest question first). */
    private static View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
        // throws NullPointerException if the list has fewer rows or they are not laid out yet.
        return ItemListFragment.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    private static int shown(View row, int id) {
        // Gives View.VISIBLE, INVISIBLE or GONE; throws NullPointerException if the row has no
        // view with this id.
        return row.findViewById(id).getVisibility();
    }

    /**
     * The Facebook app on the device, as its SDK finds it: the platform activity and the provider
     * that answers its protocol versions (a debuggable app on a "generic" device, so the SDK skips
     * the app's signature check). Waits until the SDK has seen it.
     */
    private static void installFacebookApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setBrand("generic");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The SDK keeps the context it was first initialised with in this JVM.
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        // The activity must exist and answer the PLATFORM_ACTIVITY action in the default category,
        // so that resolving an Intent for that action finds it.
        pm.addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(platform, filter);
        ProviderInfo provider = pm.addProviderIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.provider.PlatformProvider"));
        // The ProviderInfo comes back without the authority, so it is set here and written back
        // with addOrUpdateProvider so the package manager resolves the provider by that authority.
        provider.authority = "com.facebook.katana.provider.PlatformProvider";
        pm.addOrUpdateProvider(provider);
        // Queries on the same authority reach this object; only query returns data, and the other
        // operations give null or 0.
        ShadowContentResolver.registerProviderInternal(provider.authority, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // One "version" column holding these fixed values, oldest first, returned for any
                // query URI or selection.
                MatrixCursor versions = new MatrixCursor(new String[]{"version"});
                for (int version : new int[]{20121101, 20130502, 20130618, 20131107, 20140204, 20140324, 20140701,
                        20141001, 20141028, 20141107, 20141218, 20160327, 20170213, 20170411, 20170417}) {
                    versions.addRow(new Object[]{version});
                }
                return versions;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Polls up to 100 times at 50 ms, about 5 seconds, until canShow turns true; it does not
        // fail on timeout, so a later assertion shows the problem instead.
        for (int i = 0; i < 100 && !ShareDialog.canShow(ShareMediaContent.class); i++) {
            Thread.sleep(50);
        }
    }

    /** Gives my question a 60 x 40 small photo (a file URL, as the storage stand-in answers). */
    private static void withPhoto(String post) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), post + ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A 60 x 40 JPEG at quality 90; the Facebook test decodes the shared image and expects
        // these same dimensions.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Points the question's small-photo field at the local cache file, as a file URL string.
        put("queryList/" + ME + "/" + post + "/sSmallFotoName", Uri.fromFile(photo).toString());
    }

    /** Waits until the row has loaded the photo and kept its copy (image/<post>.jpg). */
    private static File photoLoaded(MainActivity main, String post) {
        // The kept copy lives under the app's external files dir at image/<post>.jpg; the Google+
        // test expects this exact file as EXTRA_STREAM.
        File kept = new File(main.getExternalFilesDir(null), "image/" + post + ".jpg");
        // Runs the main looper up to 50 times until the file exists, then idles once more before
        // asserting; the assertion fails if the copy never appears.
        for (int i = 0; i < 50 && !kept.exists(); i++) {
            idle();
        }
        idle();
        assertTrue(kept.exists());
        return kept;
    }

    @Test
    public void facebookSharesMyQuestionsPhoto() throws Exception {
        loginType("FB");
        // q1 at T + 1 is newer than q2 at T, so my question is row 0 and Ann's is row 1.
        question(ME, "q1", "Me Myself", "My #flower", T + 1);
        withPhoto("q1");
        question(OTHER, "q2", "Ann", "Her question", T);
        MainActivity main = startMain();
        photoLoaded(main, "q1");
        installFacebookApp();
        View mine = row(0);
        // Only the user's own question gets a share button, and with login type FB only the
        // Facebook one.
        assertEquals(View.VISIBLE, shown(mine, R.id.FBButton));
        assertEquals(View.GONE, shown(mine, R.id.GoogleButton));
        assertEquals(View.GONE, shown(row(1), R.id.FBButton));
        assertEquals(View.GONE, shown(row(1), R.id.GoogleButton));

        mine.findViewById(R.id.FBButton).performClick();
        idle();
        // getNextStartedActivity gives the Intent the tap started, or null if none; here it must
        // be the Facebook platform Intent.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", share.getAction());
        // The share arguments travel in the METHOD_ARGS bundle: the fixed #PhotoQuestion hashtag
        // and exactly one PHOTO media entry.
        Bundle args = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("#PhotoQuestion", args.getString("HASHTAG"));
        List<Bundle> media = args.getParcelableArrayList("MEDIA");
        assertEquals(1, media.size());
        assertEquals("PHOTO", media.get(0).getString("type"));
        // Decoding the shared URI must give back the 60 x 40 bitmap written by withPhoto, so the
        // right photo was shared.
        Bitmap shared = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(Uri.parse(media.get(0).getString("uri"))));
        assertEquals("60x40", shared.getWidth() + "x" + shared.getHeight());
        // The button is not left in its favourite state after the tap.
        assertFalse(((MaterialFavoriteButton) mine.findViewById(R.id.FBButton)).isFavorite());
    }

    @Test
    public void facebookWithNoAppForPhotosOpensNothing() throws Exception {
        loginType("FB");
        question(ME, "q1", "Me Myself", "My #flower", T);
        MainActivity main = startMain();
        // No Facebook app is installed in this test; waits up to about 5 seconds for canShow to
        // report false, stopping as soon as it does.
        for (int i = 0; i < 100 && ShareDialog.canShow(ShareMediaContent.class); i++) {
            Thread.sleep(50);
        }
        row(0).findViewById(R.id.FBButton).performClick();
        idle();
        // With no app able to show media, the tap starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void googlePlusSharesTextLinkAndTheKeptPhoto() throws Exception {
        // With login type G+, only the Google button shows on my row.
        loginType("G+");
        question(ME, "q1", "Me Myself", "My #flower", T);
        withPhoto("q1");
        MainActivity main = startMain();
        File kept = photoLoaded(main, "q1");
        View mine = row(0);
        assertEquals(View.VISIBLE, shown(mine, R.id.GoogleButton));
        assertEquals(View.GONE, shown(mine, R.id.FBButton));

        mine.findViewById(R.id.GoogleButton).performClick();
        idle();
        // Google+ sharing is started for a result, with request code 2.
        ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        // The text is the question text, a blank line, then a fixed line and the store link.
        assertEquals("My #flower\n\nAsked with Photo Question\nhttps://play.google.com/store/apps/details?id=com.lanranex.photoquestion",
                share.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The stream is the kept copy found by photoLoaded, not the cache file written by
        // withPhoto.
        assertEquals(Uri.fromFile(kept), share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(((MaterialFavoriteButton) mine.findViewById(R.id.GoogleButton)).isFavorite());
    }

    @Test
    public void anotherLoginTypeSharesNothing() {
        // A login type that is neither FB nor G+, such as Mail, hides both share buttons.
        loginType("Mail");
        question(ME, "q1", "Me Myself", "My #flower", T);
        startMain();
        assertEquals(View.GONE, shown(row(0), R.id.FBButton));
        assertEquals(View.GONE, shown(row(0), R.id.GoogleButton));
    }

    private static void tapMenuItem(View row, int position) {
        row.findViewById(R.id.MenuButton).performClick();
        // getLatestPopupWindow gives the most recently shown popup; its content view is assumed to
        // be a ViewGroup with one child per menu item, and idle lets the click's work run.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(position).performClick();
        idle();
    }

    @Test
    public void theProfileItemOpensTheAuthorsLinkWhenThereIsOne() {
        // Row 0 is q1, the newer question with a profile URL; row 1 is q2, whose URL is empty.
        question(OTHER, "q1", "Ann", "With link", T + 1);
        put("queryList/" + OTHER + "/q1/sUrlProfile", "https://example.com/ann");
        question(OTHER, "q2", "Ann", "Without link", T);
        put("queryList/" + OTHER + "/q2/sUrlProfile", "");
        MainActivity main = startMain();
        tapMenuItem(row(0), 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/ann"), view.getData());
        // An empty profile URL opens nothing.
        tapMenuItem(row(1), 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A bare MainItem carrying only a star count, which is all the comparator reads in this test.
     */
    private static MainItem stars(long count) {
        MainItem item = new MainItem();
        item.setiCountStar(count);
        return item;
    }

    @Test
    public void answersSortByStarsAndSquareIconsAreSquare() {
        List<MainItem> answers = new ArrayList<>(Arrays.asList(stars(1), stars(5), stars(0), stars(3)));
        // Orders by star count, highest first: 1, 5, 0, 3 becomes 5, 3, 1, 0.
        Collections.sort(answers, new MAinItemComparator());
        List<Long> counts = new ArrayList<>();
        for (MainItem answer : answers) {
            counts.add(answer.getiCountStar());
        }
        assertEquals(Arrays.asList(5L, 3L, 1L, 0L), counts);

        SquareIconImageView icon = new SquareIconImageView(RuntimeEnvironment.getApplication());
        // Measured with an exact width of 120 and up to 500 high, the icon takes a height equal to
        // its width.
        icon.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(120, icon.getMeasuredHeight());
    }

    @Test
    public void saveAddsTheAnswerUnderTheQuestion() {
        question(OTHER, "q1", "Ann", "Her question", T);
        FirebaseRaplyGrid grid = new FirebaseRaplyGrid(FirebaseDatabase.getInstance().getReference(), "q1", OTHER);
        // A grid bound to Ann's question q1; saving null reports false.
        assertFalse(grid.save(null));
        MessageBlockUser me = new MessageBlockUser("file:/me.jpg", "Me Myself", ME, "file:/big.jpg", "file:/small.jpg");
        grid.save(me);
        idle();
        Map<?, ?> question = (Map<?, ?>) read("queryList/" + OTHER + "/q1");
        Map<?, ?> answer = null;
        // save writes the answer under a key the test does not know, so it is found by scanning
        // the question's children for one whose UserUID is ME.
        for (Object value : question.values()) {
            if (value instanceof Map && ME.equals(((Map<?, ?>) value).get("UserUID"))) {
                answer = (Map<?, ?>) value;
            }
        }
        assertEquals("Me Myself", answer.get("UserName"));
        assertEquals("file:/me.jpg", answer.get("UserAvatar"));
        assertEquals("create0", answer.get("sCreate"));
        assertEquals("file:/big.jpg", answer.get("sBigFotoName"));
        assertEquals("file:/small.jpg", answer.get("sSmallFotoName"));
        // Only the type is checked, since the value depends on the clock at save time.
        assertTrue(answer.get("timestamp") instanceof Long);
        // getMapObject holds only the avatar and the name, not the UID or the photo fields.
        assertEquals(map("UserAvatar", "file:/me.jpg", "UserName", "Me Myself"), me.getMapObject());
    }
}
