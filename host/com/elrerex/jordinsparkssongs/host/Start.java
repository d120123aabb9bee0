/*
 * Runs every launcher screen of the app in turn and reports each as text and as an image. For each
 * manifest entry that answers MAIN with LAUNCHER, it builds the activity through setup and lets
 * Host handle the services the screen started. It then prints the visible view tree, lays the
 * decor view out at 480 by 800 pixels and writes it as a PNG. One Host serves all screens, so
 * services and their state carry over from one screen to the next.
 */
package com.elrerex.jordinsparkssongs.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: finds the launcher entries in the manifest,
 * opens each screen, prints what it shows and saves a PNG of it under target/. {@link Host} does
 * what the system would: binds the services, runs the started ones and stands for the audio device.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		// setPackage limits the query to this app's own manifest entries.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo entry : entries) {
			Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			// setup takes the activity through create, start, post-create, resume and visible, so
			// AndromoActivity's onCreate and onPostCreate have run before the views are read.
			Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
			// Services that the screen started during setup are handled before its views are read,
			// so their results can appear in the printout and the picture.
			host.runStartedServices();
			View root = activity.getWindow().getDecorView();
			System.out.println("=== " + entry.activityInfo.name);
			print(root, "  ");
			// An exact measure and layout fix the tree at the bitmap's 480 by 800 size, whatever
			// size the window reported.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The file is named after the activity's simple class name. The target directory must
			// already exist for the FileOutputStream to open.
			File png = new File("target", screen.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  screenshot: " + png);
		}
	}

	/**
	 * Walks the tree depth first and prints one line per visible toolbar, non-empty text view or
	 * described image view. A hidden view returns before its children are walked, so its whole
	 * subtree is left out.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof Toolbar) {
			System.out.println(indent + "toolbar: " + ((Toolbar) view).getTitle());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			System.out.println(indent + "button: " + view.getContentDescription());
		}
		if (view instanceof RecyclerView) {
			// The adapter's count can be larger than the rows printed below, because those are
			// only the children the RecyclerView has laid out.
			System.out.println(indent + "rows: " + ((RecyclerView) view).getAdapter().getItemCount());
		}
		// A Toolbar's title was printed above, and its children are skipped, so the title's own
		// TextView is not printed a second time.
		if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// i is the child position, so "row 0" is the first row that was laid out, which is
				// not necessarily item 0.
				print(group.getChildAt(i), view instanceof RecyclerView ? indent + "  row " + i + " " : indent);
			}
		}
	}
}
