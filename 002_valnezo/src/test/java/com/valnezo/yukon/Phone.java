package com.valnezo.yukon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests of both editions: MicroEmulator, headless, starting a MIDlet as it does
 * on a device. Record stores are files under target/phone, so a game saved on exit is there when
 * the MIDlet is started again.
 */
final class Phone {

	private static final File HOME = new File("target/phone").getAbsoluteFile();

	/** Starts a MIDlet, with MicroEmulator's options before its class name, and returns it. */
	static MIDlet start(String midlet, boolean freshStore, String... options) {
		// MicroEmulator keeps its files under user.home, here target/phone; a fresh store deletes
		// its .microemulator folder there.
		System.setProperty("user.home", HOME.getPath());
		if (freshStore) {
			delete(new File(HOME, ".microemulator"));
		}
		// --rms file keeps record stores as files across starts; the system class loader makes the
		// MIDlet's classes the tests' own, so casts to them hold.
		java.util.List<String> arguments = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "file"));
		arguments.addAll(Arrays.asList(options));
		arguments.add(midlet);
		Headless.main(arguments.toArray(new String[0]));
		// Wait for the first screen before asking for the MIDlet.
		until(() -> current() != null, "the first screen");
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// Null while no MIDlet or display is set up, as during a start or after an exit.
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	/** Waits until the screen is of the given class and returns it. */
	static <T> T await(Class<T> screen) {
		until(() -> screen.isInstance(current()), screen.getSimpleName());
		return screen.cast(current());
	}

	/** Picks the item with this text in the current list, as Select on an implicit list does. */
	static void choose(String item) {
		List list = await(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				// The item is selected before Select, as an implicit list acts on its selection.
				list.setSelectedIndex(i, true);
				serially(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(item + " is not in " + list.getTitle());
	}

	/** Gives the current screen the command with this label, as its soft key does. */
	static void command(String label) {
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				serially(command, current());
				return;
			}
		}
		throw new AssertionError(label + " is not a command of " + current());
	}

	/** Hands a command to its screen on the event thread, as a phone does, in turn with paints. */
	private static void serially(Command command, Displayable screen) {
		// Run on the event thread, not the test thread, so the command never races a paint.
		display().getDisplay().callSerially(() -> display().commandAction(command, screen));
	}

	/** The colour of a pixel of the canvas as the screen shows it. */
	static int pixel(int x, int y) {
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext()
				.getDisplayComponent().getDisplayImage()).getImage();
		// Outside full-screen mode the canvas starts 22 rows down the display image; the mask
		// drops alpha.
		return screen.getRGB(x, display().isFullScreenMode() ? y : y + 22) & 0xFFFFFF;
	}

	/** Whether red text shows in the band around the middle of the screen, as warnings are drawn. */
	static boolean redAcrossTheMiddle() {
		Displayable screen = current();
		for (int y = screen.getHeight() / 2 - 30; y < screen.getHeight() / 2 + 20; y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				int rgb = pixel(x, y);
				// rgb >> 16 is red alone only because pixel masked off alpha.
				if (rgb >> 16 > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60) {
					return true;
				}
			}
		}
		return false;
	}

	/** A private flag of a screen, for knowing when its animations are over. */
	static boolean flag(Object screen, String name) {
		try {
			// getDeclaredField looks only at the screen's own class, so the flag must be declared
			// there, not in a superclass.
			Field field = screen.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.getBoolean(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Notes from now on whether any frame the screen shows meets the condition, read as it is
	 * shown: a frame may stand only until the next paint.
	 */
	static AtomicBoolean watch(BooleanSupplier condition) {
		AtomicBoolean seen = new AtomicBoolean();
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			if (condition.getAsBoolean()) {
				seen.set(true);
			}
		});
		return seen;
	}

	static void until(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(5);
		}
	}

	/** Waits until the condition has held for 150 ms without a break. */
	static void steady(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		long since = -1;
		while (true) {
			long now = System.currentTimeMillis();
			if (!condition.getAsBoolean()) {
				// Any break starts the 150 ms over: true from 0, false at 100 and true again at
				// 105 means no return before 255.
				since = -1;
			} else if (since < 0) {
				since = now;
			} else if (now - since >= 150) {
				return;
			}
			if (now > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(5);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupted sleep fails the test.
			throw new AssertionError(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing one; children go first, so each
		// folder is empty when it is deleted.
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
