/*
 * Builds project files for tests in memory: Project and its nested builders collect textures,
 * sounds, scripts and scenes with chained calls, and bytes() walks them, each writing its fields
 * through the shared i, f, flag and string writers into one byte stream. Every number is written
 * as its own little-endian 4-byte value and every flag as one byte, so the order of write calls is
 * the file format; moving one field shifts everything read after it.
 */
package com.zalridex.iac.lib;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes project files field by field in the order the engine's load() methods read them,
 * little-endian: ProjectorManager, TextureManager/Texture, SoundManager/Sound, ScriptManager/
 * Script/TokenBlock, Scene, Sprite/AttachPoint, AnimationContainer/Animation/AnimationTransform.
 */
public class ProjectWriter {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * A fresh buffer per value keeps the little-endian order without tracking a shared position;
	 * only size bytes are copied out.
	 */
	private void put(int size, java.util.function.Consumer<ByteBuffer> fill) {
		ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		fill.accept(bb);
		out.write(bb.array(), 0, size);
	}

	/**
	 * Each int is written as 4 little-endian bytes, so i(1, 0, 0) adds 12 bytes.
	 */
	void i(int... values) {
		for (int v : values)
			put(4, bb -> bb.putInt(v));
	}

	void f(float... values) {
		for (float v : values)
			put(4, bb -> bb.putFloat(v));
	}

	void flag(boolean v) {
		out.write(v ? 1 : 0);
	}

	/** Util.load_string: a length, then one byte a char. */
	void str(String s) {
		i(s.length());
		// Only each char's low byte is kept, as ByteArrayOutputStream.write drops the rest, so
		// chars above 0xff do not survive.
		for (char c : s.toCharArray())
			out.write(c);
	}

	/** Util.load_string(bb, 64): exactly 64 bytes, padded with zeros. */
	void str64(String s) {
		// Names longer than 64 chars are cut off, since only the first 64 positions are written.
		for (int k = 0; k < 64; k++)
			out.write(k < s.length() ? s.charAt(k) : 0);
	}

	/** Util.load_wstring: a length in chars, then each char low byte first. */
	void wstr(String s) {
		i(s.length());
		for (char c : s.toCharArray()) {
			out.write(c & 0xff);
			// The high byte goes second; for 'A' that is 0x41 then 0x00.
			out.write(c >> 8);
		}
	}

	static float[] identity() {
		// The 4x4 identity as 16 floats; a translation goes in slots 12 and 13, as pin() sets it.
		return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	}

	public static class Project {
		/**
		 * The default target matches the 320x470 test screen, which gives a scale of 1.
		 */
		int width = 320, height = 470, entry = 0;
		List<Tex> textures = new ArrayList<>();
		List<Snd> sounds = new ArrayList<>();
		List<Scr> scripts = new ArrayList<>();
		List<Scn> scenes = new ArrayList<>();

		Project target(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		Tex texture(int id, String file) {
			Tex t = new Tex(id, file);
			textures.add(t);
			return t;
		}

		Snd sound(int id, String name, String path) {
			Snd s = new Snd(id, name, path);
			sounds.add(s);
			return s;
		}

		Scr script(String name, String... main) {
			Scr s = new Scr(name, main);
			scripts.add(s);
			return s;
		}

		Scn scene(String name, boolean isStatic) {
			Scn s = new Scn(name, isStatic);
			scenes.add(s);
			return s;
		}

		public byte[] bytes() {
			ProjectWriter w = new ProjectWriter();
			// The version triple, read back as {1, 0, 0}.
			w.i(1, 0, 0);
			w.i(textures.size());
			for (Tex t : textures)
				t.write(w);
			w.i(sounds.size());
			for (Snd s : sounds)
				s.write(w);
			w.i(scripts.size());
			for (Scr s : scripts)
				s.write(w);
			// The entry script goes in as a bare int between the scripts and the target size; it
			// defaults to 0.
			w.i(entry);
			w.i(width, height, 30); // FPS
			w.i(scenes.size());
			for (Scn s : scenes)
				s.write(w);
			return w.out.toByteArray();
		}
	}

	public static class Tex {
		final int id;
		final String file;
		boolean animated;
		int frames = 1, framesX = 1, framesY = 1, duration = 0;
		List<Object[]> sequences = new ArrayList<>();

		Tex(int id, String file) {
			this.id = id;
			this.file = file;
		}

		Tex grid(int frames, int framesX, int framesY, int duration) {
			animated = true;
			this.frames = frames;
			this.framesX = framesX;
			this.framesY = framesY;
			this.duration = duration;
			return this;
		}

		/** frameDurations: frame, duration, frame, duration, ... */
		Tex sequence(String name, int... frameDurations) {
			animated = true;
			sequences.add(new Object[] {name, frameDurations});
			return this;
		}

		/**
		 * Frame counts and duration are written even for a still texture, keeping the layout
		 * fixed.
		 */
		void write(ProjectWriter w) {
			w.i(id);
			w.str(file);
			w.flag(animated);
			w.i(frames, framesX, framesY, duration);
			w.i(sequences.size());
			for (Object[] s : sequences) {
				int[] fd = (int[]) s[1];
				w.str((String) s[0]);
				// The pair count is half the flat list: sequence("spin", 0, 100, 2, 50) writes 2,
				// then 0, 100, 2, 50.
				w.i(fd.length / 2);
				w.i(fd);
			}
		}
	}

	public static class Snd {
		final int id;
		final String name, path;
		List<Object[]> marks;

		Snd(int id, String name, String path) {
			this.id = id;
			this.name = name;
			this.path = path;
		}

		Snd mark(int time, int duration, String name) {
			if (marks == null)
				marks = new ArrayList<>();
			marks.add(new Object[] {time, duration, name});
			return this;
		}

		void write(ProjectWriter w) {
			w.i(id);
			w.wstr(name);
			w.str(path);
			// When mark() was never called only a false flag is written and no count follows.
			w.flag(marks != null);
			if (marks != null) {
				w.i(marks.size());
				for (Object[] m : marks) {
					w.i((Integer) m[0], (Integer) m[1]);
					w.str64((String) m[2]);
				}
			}
		}
	}

	public static class Scr {
		/**
		 * Tokens whose command is one of these are written as type 2, declarations; all others as
		 * type 1, commands.
		 */
		static final List<String> DECLARATIONS = Arrays.asList("begin_batch", "end_batch", "begin_array", "end_array", "push");
		final String name;
		final String[] main;
		List<String> sounds = new ArrayList<>();
		List<Object[]> blocks = new ArrayList<>();

		Scr(String name, String[] main) {
			this.name = name;
			this.main = main;
		}

		Scr sounds(String... names) {
			sounds.addAll(Arrays.asList(names));
			return this;
		}

		Scr block(String name, String... lines) {
			blocks.add(new Object[] {name, lines});
			return this;
		}

		static void writeBlock(ProjectWriter w, String name, String[] lines) {
			w.str(name);
			w.i(lines.length);
			for (String line : lines) {
				// The line splits at its first space: "push 1 2" gives type 2, value "push" and
				// args "1 2"; a line with no space gets empty args.
				int space = line.indexOf(' ');
				String value = space < 0 ? line : line.substring(0, space);
				w.i(DECLARATIONS.contains(value) ? 2 : 1);
				w.str(value);
				w.str(space < 0 ? "" : line.substring(space + 1));
			}
		}

		void write(ProjectWriter w) {
			w.str(name);
			w.i(sounds.size());
			for (String s : sounds)
				w.str(s);
			// Main is written like any block, with its name, but without a count before it, unlike
			// the named blocks that follow.
			writeBlock(w, "Main", main);
			w.i(blocks.size());
			for (Object[] b : blocks)
				writeBlock(w, (String) b[0], (String[]) b[1]);
		}
	}

	public static class Scn {
		final String name;
		final boolean isStatic;
		List<Spr> sprites = new ArrayList<>();

		Scn(String name, boolean isStatic) {
			this.name = name;
			this.isStatic = isStatic;
		}

		Spr sprite(String name) {
			Spr s = new Spr(name);
			sprites.add(s);
			return s;
		}

		void write(ProjectWriter w) {
			// Scene names are wide strings, while sound paths and token text use one byte a char.
			w.wstr(name);
			w.flag(isStatic);
			w.i(sprites.size());
			for (Spr s : sprites)
				s.write(w);
		}
	}

	public static class Spr {
		final String name;
		/**
		 * Stays -1 in the file unless texture() sets an id.
		 */
		int texture = -1;
		float[] position = {0, 0, 0};
		int zOrder;
		int[] shape = {0, 0, 0, 0, 0};
		List<Pin> pins = new ArrayList<>();
		List<Anim> animations = new ArrayList<>();

		Spr(String name) {
			this.name = name;
		}

		Spr texture(int id) {
			texture = id;
			return this;
		}

		Spr at(float x, float y) {
			position = new float[] {x, y, 0};
			return this;
		}

		Spr z(int zOrder) {
			this.zOrder = zOrder;
			return this;
		}

		/** type 1 rectangle (left, top, width, height), 2 ellipse (centre, radii) */
		Spr shape(int type, int x, int y, int w, int h) {
			shape = new int[] {type, x, y, w, h};
			return this;
		}

		Pin pin(float x, float y) {
			Pin p = new Pin();
			p.translation[12] = x;
			p.translation[13] = y;
			pins.add(p);
			return p;
		}

		Anim animation(String name, int duration, int fps) {
			Anim a = new Anim(name, duration, fps);
			animations.add(a);
			return a;
		}

		void write(ProjectWriter w) {
			w.wstr(name);
			// Fixed values for every sprite; only the fields that have builders vary.
			w.f(0, 0, 0, 0); // add colour
			w.f(1, 1, 1, 1); // multiply colour
			w.f(50, 50); // size
			w.f(0, 1, 0, 1); // texture frame
			w.f(1, 1); // texture size
			w.i(texture);
			w.f(identity()); // origin, read and discarded
			w.f(position);
			w.f(1, 1, 1); // scale
			w.f(0, 0, 0, 1); // rotation: angle, axis
			w.f(0, 0, 0); // static translation
			w.f(1); // alpha
			w.i(zOrder);
			// Shape goes in as five ints: type, then two coordinates and two sizes; all zero when
			// shape() is not called.
			w.i(shape);
			w.i(pins.size());
			for (Pin p : pins) {
				w.f(identity()); // scale
				w.f(identity()); // rotation
				w.f(p.translation);
			}
			// All pin transforms are written before any children, then each pin's children in pin
			// order, each recursing through this method.
			for (Pin p : pins) {
				w.i(p.children.size());
				for (Spr c : p.children)
					c.write(w);
			}
			// Animations follow a flag, so a sprite without any writes a single byte here.
			w.flag(!animations.isEmpty());
			if (!animations.isEmpty()) {
				w.i(animations.size());
				for (Anim a : animations)
					a.write(w);
			}
		}
	}

	public static class Pin {
		float[] translation = identity();
		List<Spr> children = new ArrayList<>();

		Spr child(String name) {
			Spr s = new Spr(name);
			children.add(s);
			return s;
		}
	}

	public static class Anim {
		final String name;
		final int duration, fps;
		List<Track> tracks = new ArrayList<>();

		Anim(String name, int duration, int fps) {
			this.name = name;
			this.duration = duration;
			this.fps = fps;
		}

		/** type 1 move, 2 rotate, 3 scale, 4 alpha, 5 z-order */
		Track track(int type) {
			Track t = new Track(type);
			tracks.add(t);
			return t;
		}

		void write(ProjectWriter w) {
			w.wstr(name);
			w.i(duration, fps, tracks.size());
			for (Track t : tracks)
				t.write(w);
		}
	}

	public static class Track {
		final int type;
		List<Key> keys = new ArrayList<>();
		List<Key> params = new ArrayList<>();

		Track(int type) {
			this.type = type;
		}

		/** A key with linear interpolation on both sides; for type 1 its param key too. */
		Track key(int time, float... values) {
			// Values are padded with zeros to four, so key(0, 2) writes 2, 0, 0, 0.
			Key k = new Key(time, Arrays.copyOf(values, 4));
			keys.add(k);
			// Move keys each get a matching param key at the same time with value 0, keeping the
			// two lists the same length.
			if (type == 1)
				params.add(new Key(time, new float[4]));
			return this;
		}

		/** The last key's interpolation: its left and right handle types and handles. */
		Track sides(int left, float leftTime, float[] leftValues, int right, float rightTime, float[] rightValues) {
			// Changes the most recent key, so it must follow a key() call; with no key get(-1)
			// throws.
			Key k = keys.get(keys.size() - 1);
			k.left = left;
			k.leftTime = leftTime;
			k.leftValues = Arrays.copyOf(leftValues, 4);
			k.right = right;
			k.rightTime = rightTime;
			k.rightValues = Arrays.copyOf(rightValues, 4);
			return this;
		}

		/** The last param key's interpolation (type 1), its handles' first values only. */
		Track paramSides(int left, float leftTime, float leftValue, int right, float rightTime, float rightValue) {
			Key p = params.get(params.size() - 1);
			p.left = left;
			p.leftTime = leftTime;
			p.leftValues = new float[] {leftValue, 0, 0, 0};
			p.right = right;
			p.rightTime = rightTime;
			p.rightValues = new float[] {rightValue, 0, 0, 0};
			return this;
		}

		void write(ProjectWriter w) {
			// All keys come first, then all param keys, which write a single value each instead of
			// four.
			w.i(type, keys.size());
			for (Key k : keys) {
				w.i(k.time);
				w.f(k.values);
				k.writeSides(w);
			}
			for (Key p : params) {
				w.i(p.time);
				w.f(p.values[0]);
				p.writeSides(w);
			}
		}
	}

	static class Key {
		final int time;
		final float[] values;
		int left, right;
		float leftTime, rightTime;
		float[] leftValues = new float[4], rightValues = new float[4];

		Key(int time, float[] values) {
			this.time = time;
			this.values = values;
		}

		void writeSides(ProjectWriter w) {
			// Handle types are ints and handle times floats, each followed by four values; unset
			// sides are all zeros.
			w.i(left);
			w.f(leftTime);
			w.f(leftValues);
			w.i(right);
			w.f(rightTime);
			w.f(rightValues);
		}
	}
}
