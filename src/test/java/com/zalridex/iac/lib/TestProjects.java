package com.zalridex.iac.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The project files the tests open, described with ProjectWriter. main(dir) writes them into dir
 * before aapt packages it as assets; main(dir, cookFile) also writes the shipped cook.cia.
 */
public class TestProjects {

	/** src/main/assets/cook.cia: one script that loads the one scene, static and empty. */
	static ProjectWriter.Project cook() {
		ProjectWriter.Project p = new ProjectWriter.Project().target(480, 800);
		p.script("main", "load_scene cook");
		p.scene("cook", true);
		return p;
	}

	/** A transform whose move track moves the sprite by (40, 20), then an absolute transition. */
	static ProjectWriter.Project transform() {
		ProjectWriter.Project p = new ProjectWriter.Project();
		p.script("main", "load_scene play",
				"transform box slide", "event_move box stop_wait", "wait_event",
				"transition box 100 50 300", "event_move box stop_wait", "wait_event");
		p.scene("play", false).sprite("box").animation("slide", 10, 30).track(1).key(0, 0, 0).key(10, 40, 20);
		return p;
	}

	static Map<String, ProjectWriter.Project> all() {
		Map<String, ProjectWriter.Project> projects = new LinkedHashMap<>();
		projects.put("transform", transform());
		return projects;
	}

	public static void main(String[] args) throws IOException {
		for (Map.Entry<String, ProjectWriter.Project> e : all().entrySet())
			write(args[0] + "/" + e.getKey() + ".cia", e.getValue());
		if (args.length > 1)
			write(args[1], cook());
	}

	static void write(String file, ProjectWriter.Project project) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(project.bytes());
		}
	}
}
