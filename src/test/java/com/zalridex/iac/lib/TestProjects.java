/*
 * Builds, with ProjectWriter, every .cia project the tests open, one factory per file, each
 * scripting only the commands its test checks. The expected values in the tests, such as scales,
 * screen rectangles, counters and sound orders, follow from the coordinates and scripts given
 * here, so a change here needs the matching test changed. all fixes the file names and order for
 * main, and cook stays outside all.
 */
package com.zalridex.iac.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.zalridex.iac.lib.ProjectWriter.Anim;
import com.zalridex.iac.lib.ProjectWriter.Pin;
import com.zalridex.iac.lib.ProjectWriter.Project;
import com.zalridex.iac.lib.ProjectWriter.Scn;
import com.zalridex.iac.lib.ProjectWriter.Spr;

/**
 * The project files the tests open, described with ProjectWriter. main(dir) writes them into dir
 * before aapt packages it as assets; main(dir, cookFile) also writes the shipped cook.cia.
 */
public class TestProjects {

	/** src/main/assets/cook.cia: one script that loads the one scene, static and empty. */
	static Project cook() {
		Project p = new Project().target(480, 800);
		p.script("main", "load_scene cook");
		p.scene("cook", true);
		return p;
	}

	/** Every kind of record, for the loading test: scale 0.5, camera offset 60. */
	static Project load() {
		Project p = new Project().target(400, 940);
		p.entry = 1;
		p.texture(3, "propeller.png").grid(8, 4, 2, 800).sequence("spin", 0, 100, 2, 50);
		p.texture(5, "missing.png");
		p.sound(1, "Boom", "Sfx/Boom.OGG").mark(0, 100, "hit");
		p.sound(2, "Theme", "theme.ogg");
		p.script("main", "load_scene play", "push 1 2").sounds("Boom").block("b1", "reserve int x 1");
		p.script("other");
		// root gets a pin with a child and one animation with keys on tracks 1 to 5, so each of
		// those track records is written.
		Spr root = p.scene("play", false).sprite("root").texture(3).at(10, 20).z(4).shape(1, 1, 2, 3, 4);
		root.pin(30, 40).child("kid");
		Anim all = root.animation("all", 20, 24);
		all.track(1).key(0, 0, 0).key(10, 40, 20);
		all.track(2).key(0, 90, 0, 0, 1);
		all.track(3).key(0, 2, 2, 1);
		all.track(4).key(0, 0.5f);
		all.track(5).key(0, 7);
		p.scene("still", true);
		return p;
	}

	/** Two scenes with their own textures, and a static one shown while the second loads. */
	static Project scenes() {
		Project p = new Project().target(320, 940);
		p.texture(1, "propeller.png");
		p.texture(2, "propeller.png");
		p.texture(3, "propeller.png");
		// step is reserved only after title loads and is set to 2 only after load_scene game wait
		// returns. SceneTest therefore reads 1 while wait shows and 2 once game is active.
		p.script("main", "load_scene title", "reserve int step 1", "load_scene game wait", "set int step 2");
		p.scene("title", false).sprite("logo").texture(1);
		p.scene("game", false).sprite("hero").texture(2);
		// wait is static and its one sprite uses texture 3, which SceneTest finds as the single
		// draw of a frame.
		p.scene("wait", true).sprite("spinner").texture(3);
		return p;
	}

	/** Sprites drawn in ZOrder, then index order; one hidden, one without texture. */
	static Project frame() {
		Project p = new Project();
		p.texture(1, "propeller.png");
		// e is hidden by this script and d has no texture, so they are the two sprites expected to
		// stay undrawn.
		p.script("main", "load_scene play", "visible e off");
		Scn play = p.scene("play", false);
		// c and b share z 1 and c is declared first, so index order puts c before b. The x values
		// 10 to 50 tell the recorded draws apart.
		play.sprite("a").texture(1).at(30, 0).z(2);
		play.sprite("c").texture(1).at(20, 0).z(1);
		play.sprite("b").texture(1).at(10, 0).z(1);
		play.sprite("d").at(40, 0);
		play.sprite("e").texture(1).at(50, 0);
		return p;
	}

	/** Variables, globals, branches, blocks, call_block, switch and run_script. */
	static Project flow() {
		Project p = new Project();
		// Trace: a goes 5, 7, then 10 after inc, so eq takes m_eq, neq skips bad, lt 11 takes m_lt
		// and gt 11 takes its second block m_gt. f is inverted to true, so is f takes nothing
		// instead of bad. inner leaves through its exit branch and inner2 through exit_block, so
		// in and in2 stay 1. case_switch 10 matches a and runs m_switch. After call_block, back is
		// reserved. The final bad is never reserved, because the test expects it null after
		// run_script next.
		p.script("main",
				"reserve int a 5", "reserve int r 0", "reserve int g 3 global", "reserve int skip 1 local",
				"reserve bool t true", "reserve bool f",
				"set int a 7", "inc a 3", "inv f", "random r 4 4", "inc g 1",
				"branch eq a 10 m_eq", "branch neq a 10 bad", "branch lt a 11 m_lt nothing",
				"branch gt a 11 bad m_gt", "branch is t m_is", "branch not t bad m_not", "branch is f nothing bad",
				"block inner", "block inner2",
				"begin_switch a", "case_switch 3 bad", "case_switch 10 m_switch", "end_switch",
				"call_block lib shared", "reserve int back 1",
				"run_script next", "reserve int bad 1")
				.block("m_eq", "reserve int eq 1").block("m_lt", "reserve int lt 1").block("m_gt", "reserve int gt 1")
				.block("m_is", "reserve int is 1").block("m_not", "reserve int not 1").block("bad", "reserve int bad 1")
				.block("m_switch", "reserve int sw 1")
				.block("inner", "reserve int in 1", "branch eq 1 1 exit", "set int in 2")
				.block("inner2", "reserve int in2 1", "exit_block", "set int in2 2");
		// lib has no lines of its own, only the shared block that call_block lib shared runs from
		// main.
		p.script("lib").block("shared", "reserve int called 1");
		// next runs only through run_script, and its ran marker shows that it did.
		p.script("next", "reserve int ran 1");
		return p;
	}

	/** The sprite commands, each on its own sprite; scale 0.5. */
	static Project sprites() {
		Project p = new Project().target(320, 940);
		// idle is sequence 0 and spin sequence 1, which SpriteCommandsTest reads back as s11's
		// Sequence.
		p.texture(1, "propeller.png").grid(4, 2, 2, 400).sequence("idle", 0, 100).sequence("spin", 1, 100, 3, 100);
		// s8's wait_event holds the script until its transition's move event fires, so
		// reset_sprite acts on a finished transition.
		p.script("main", "load_scene play",
				"play_anim s1 walk loop",
				"play_anim s2 walk", "blend_anim s2 jump 100000",
				"play_anim s3 walk", "pause_anim s3",
				"play_anim s4 walk", "pause_anim s4", "resume_anim s4",
				"play_anim s5 walk", "stop_anim s5",
				"transition s6 100 40 1",
				"transition s7 10 10 1", "transition s7 20 5 1 offset",
				"play_anim s8 walk", "transition s8 30 30 1", "event_move s8 stop_wait", "wait_event", "reset_sprite s8",
				"attach s9 hero 0",
				"begin_batch group", "push s10", "push hero.hat", "end_batch", "visible group off",
				"tex_anim_change s11 spin", "tex_anim_play s11 once", "tex_anim_stop s11 1",
				"play_anim hero walk", "play_anim hero.cap jump");
		Scn play = p.scene("play", false);
		// s1 to s11 all get walk, jump and texture 1, so any command can name any of them.
		for (int i = 1; i <= 11; i++)
			walker(play.sprite("s" + i)).texture(1);
		// hero's one pin carries hat and cap, which the script and test name hero.hat and
		// hero.cap.
		Pin pin = walker(play.sprite("hero")).pin(10, 10);
		walker(pin.child("hat"));
		walker(pin.child("cap"));
		return p;
	}

	/**
	 * Adds walk, keyed on track 3 at frames 0 and 30, and jump, with a single key, so play_anim
	 * and blend_anim find both names.
	 */
	private static Spr walker(Spr sprite) {
		sprite.animation("walk", 30, 30).track(3).key(0, 1, 1, 1).key(30, 2, 2, 1);
		sprite.animation("jump", 30, 30).track(3).key(0, 3, 3, 1);
		return sprite;
	}

	/** Three sprites take three points of an array, a fourth finds none left, a fifth takes one after reset_array. */
	static Project points() {
		Project p = new Project();
		// trio takes three points in one transition, p4 then finds none left, and after
		// reset_array p5 takes one again.
		p.script("main", "load_scene play",
				"begin_array spots", "push 10 0", "push 20 0", "push 30 0", "end_array",
				"begin_batch trio", "push p1", "push p2", "push p3", "end_batch",
				"transition trio array spots 1", "transition p4 array spots 1", "reset_array spots", "transition p5 array spots 1");
		Scn play = p.scene("play", false);
		for (int i = 1; i <= 5; i++)
			play.sprite("p" + i);
		return p;
	}

	/** A transform whose move track moves the sprite by (40, 20), then an absolute transition. */
	static Project transform() {
		Project p = new Project();
		// Each event_move and wait_event pair holds the script until the sprite stops, so the
		// absolute transition starts only after the slide has moved the box by 40,20.
		p.script("main", "load_scene play",
				"transform box slide", "event_move box stop_wait", "wait_event",
				"transition box 100 50 300", "event_move box stop_wait", "wait_event");
		p.scene("play", false).sprite("box").animation("slide", 10, 30).track(1).key(0, 0, 0).key(10, 40, 20);
		return p;
	}

	/** Each kind of event ends one wait; a timer's handler block runs while a wait holds. */
	static Project events() {
		Project p = new Project();
		p.texture(1, "propeller.png").grid(4, 2, 2, 100);
		p.sound(1, "Boom", "boom.ogg");
		// ticks grows only in the tick handler of the 60 timer, and ticks>=2 ends the first wait,
		// so the handler must run while the wait holds. Each state naming bad is false for hp 3
		// and on true. Each condition on the last state line is true for those values.
		p.script("main", "load_scene play",
				"reserve int ticks 0",
				"event_timer 60 tick", "event_state ticks>=2 stop_wait", "wait_event",
				"event_timer random(50,150) stop_wait", "wait_event",
				"transition a 10 10 100", "event_move a stop_wait", "wait_event",
				"play_anim a walk", "event_stop a stop_wait", "wait_event",
				"tex_anim_play a once", "event_tex_anim_stop a stop_wait", "wait_event",
				"play_anim a walk loop", "blend_anim a jump 100", "event_blend_stop a stop_wait", "wait_event",
				"play_sound Boom", "event_sound_stop Boom stop_wait", "wait_event",
				"reserve int hp 3", "reserve bool on true",
				"event_state hp<3 bad", "event_state hp<=2 bad", "event_state hp>3 bad", "event_state hp>=4 bad",
				"event_state hp=2 bad", "event_state on=false bad",
				"event_state hp=3 hp<4 hp<=3 hp>2 hp>=3 on=true stop_wait", "wait_event")
				.block("tick", "inc ticks 1").block("bad", "reserve int bad 1");
		// a gets walk and jump for play_anim and blend_anim, and the grid texture for
		// tex_anim_play.
		walker(p.scene("play", false).sprite("a").texture(1));
		return p;
	}

	/** Touch shapes under scale 0.5 and camera offset 60: a rectangle, an ellipse, a mask. */
	static Project touch() {
		Project p = new Project().target(400, 940);
		// hit_rect unmasks cover. A tap on the overlap is absorbed while cover is masked and
		// counts for rect once a rect tap has unmasked it. off is never enabled, so hit_off must
		// never run.
		p.script("main", "load_scene play",
				"reserve int rects 0", "reserve int balls 0",
				"touch enable rect ball", "touch mask cover",
				"event_touch rect hit_rect", "event_touch ball hit_ball", "event_touch off hit_off", "wait_event")
				.block("hit_rect", "inc rects 1", "touch unmask cover")
				.block("hit_ball", "inc balls 1")
				.block("hit_off", "reserve int offs 1");
		Scn play = p.scene("play", false);
		// At scale 0.5 with 60 added to x, rect at 100,100 sized 80 by 60 covers x 110 to 150 and
		// y 50 to 80. The ellipse's centre, (400+40)*0.5+60 and (400+40)*0.5, is 280,220.
		play.sprite("rect").at(100, 100).shape(1, 0, 0, 80, 60);
		play.sprite("ball").at(400, 400).shape(2, 40, 40, 40, 20);
		play.sprite("off").at(100, 600).shape(1, 0, 0, 80, 60);
		play.sprite("cover").at(140, 100).z(1).shape(1, 0, 0, 80, 60);
		return p;
	}

	/** Sounds played, stopped by handlers, and stopped all by a scene switch. */
	static Project sound() {
		Project p = new Project();
		p.sound(1, "Boom", "boom.ogg");
		p.sound(2, "Theme", "theme.ogg");
		// quiet and hush run from 100-unit timers, and their stop ends the matching
		// event_sound_stop wait. The closing load_scene other must leave nothing playing.
		p.script("main", "load_scene play",
				"play_sound Boom", "play_sound Boom reset", "play_music Theme loop",
				"event_timer 100 quiet", "event_sound_stop Theme stop_wait", "wait_event",
				"play_music Boom loop",
				"event_timer 100 hush", "event_sound_stop Boom stop_wait", "wait_event",
				"play_music Theme loop", "load_scene other")
				.sounds("Boom", "Theme").block("quiet", "stop_music Theme").block("hush", "stop_sound Boom");
		p.scene("play", false);
		p.scene("other", false);
		return p;
	}

	/** Back away from the first scene: the second run stays on it. */
	static Project back() {
		Project p = new Project();
		// runs is global, so the first run reaches 1 and go_level loads level behind splash. A
		// second run reaches 2, the branch fails and menu stays.
		p.script("main", "load_scene menu", "reserve int runs 0 global", "inc runs 1", "branch lt runs 2 go_level")
				.block("go_level", "load_scene level splash");
		p.scene("menu", false);
		p.scene("splash", true);
		p.scene("level", false);
		return p;
	}

	/** open_url with a string resource, then with a name that has none. */
	static Project url() {
		Project p = new Project();
		p.script("main", "open_url app_name https://example.invalid/one", "open_url no_such https://example.invalid/two");
		return p;
	}

	/** Animations for the animation rules; the sprite is stepped by hand. */
	static Project anim() {
		Project p = new Project();
		p.texture(1, "propeller.png").grid(5, 4, 2, 1000);
		p.texture(2, "propeller.png").grid(8, 4, 2, 0).sequence("run", 0, 100, 6, 100);
		p.script("main");
		Scn play = p.scene("play", false);
		Spr s = play.sprite("s");
		float[] none = new float[4];
		s.animation("linear", 10, 10).track(3).key(2, 1, 1, 1).key(12, 3, 5, 1);
		s.animation("right", 10, 10).track(3).key(0, 0, 0, 1).sides(0, 0, none, 1, 3, new float[] {10, 20, 1}).key(10, 0, 0, 1);
		s.animation("left", 10, 10).track(3).key(0, 0, 0, 1).key(10, 0, 0, 1).sides(1, 7, new float[] {10, 20, 1}, 0, 0, none);
		s.animation("both", 10, 10).track(3).key(0, 0, 0, 1).sides(0, 0, none, 1, 3, new float[] {10, 10, 1})
				.key(10, 0, 0, 1).sides(1, 7, new float[] {20, 20, 1}, 0, 0, none);
		s.animation("hold", 10, 10).track(3).key(0, 2, 2, 1).sides(0, 0, none, 2, 0, none).key(10, 4, 4, 1);
		s.animation("move", 10, 10).track(1).key(0, 0, 0).key(10, 100, 50);
		s.animation("eased", 10, 10).track(1).key(0, 0, 0).paramSides(0, 0, 0, 2, 0, 0).key(10, 100, 50);
		s.animation("two", 4, 10).track(3).key(0, 2, 2, 1);
		s.animation("four", 4, 10).track(3).key(0, 4, 4, 1);
		s.animation("count", 29, 10).track(5).key(0, 0).key(29, 29);
		play.sprite("grid").texture(1);
		play.sprite("seq").texture(2);
		return p;
	}

	/**
	 * LinkedHashMap keeps insertion order, so main writes the files in this order.
	 */
	static Map<String, Project> all() {
		Map<String, Project> projects = new LinkedHashMap<>();
		projects.put("load", load());
		projects.put("scenes", scenes());
		projects.put("frame", frame());
		projects.put("flow", flow());
		projects.put("sprites", sprites());
		projects.put("points", points());
		projects.put("transform", transform());
		projects.put("events", events());
		projects.put("touch", touch());
		projects.put("sound", sound());
		projects.put("back", back());
		projects.put("url", url());
		projects.put("anim", anim());
		return projects;
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the output directory, and each project is written there as name.cia.
		for (Map.Entry<String, Project> e : all().entrySet())
			write(args[0] + "/" + e.getKey() + ".cia", e.getValue());
		if (args.length > 1)
			write(args[1], cook());
	}

	/**
	 * try-with-resources closes the stream even when the write throws, and bytes() is the whole
	 * serialized project.
	 */
	static void write(String file, Project project) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(project.bytes());
		}
	}
}
