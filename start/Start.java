/*
 * Runs the app once and prints its welcome screen. MainActivity is launched with the launcher's
 * intent, and the service intent it started is taken from the shadow application to create
 * MainService and run one start command. The visible texts of the window are then printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.mobile_setup.MainActivity;
import com.dravovex.mobile_setup.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches MainActivity as Android's launcher
 * would, starts the MainService that it asks for, and prints the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		System.out.println("\n=== " + activity.getClass().getSimpleName() + " ===");
		print(activity.getWindow().getDecorView());
		System.out.println("=== MainService started: " + service.getComponent().getClassName() + " ===\n");
	}

	/**
	 * Walks the view tree depth first, skipping an invisible view with all its children; Button is
	 * tested before TextView because a Button is a TextView, so buttons print in brackets.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			System.out.println("[ " + ((Button) view).getText() + " ]");
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
