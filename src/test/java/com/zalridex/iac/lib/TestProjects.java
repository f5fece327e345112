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

	static Map<String, ProjectWriter.Project> all() {
		Map<String, ProjectWriter.Project> projects = new LinkedHashMap<>();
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
