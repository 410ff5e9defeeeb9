package com.tallarix.rice.dashboardsuite.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Stand-in for the dashboard host application's launcher: starts Equinox with every OSGi bundle
 * of a folder plus extra bundles (jars or folders), then runs the host's application.
 */
public final class Launcher {

	/** The host's application. */
	public static final String APPLICATION = "com.tallarix.urm.rice.dashboard";

	/**
	 * Bundles started at launch, with their start level (-1 for the default level): Declarative
	 * Services, the runtime that runs the application, and the plug-in itself.
	 */
	private static final Map<String, Integer> AUTOSTART = Map.of(
			"org.apache.felix.scr", 2,
			"org.eclipse.core.runtime", -1,
			"com.tallarix.urm.rice", -1);

	private Launcher() {
	}

	/**
	 * Launches the framework and runs the application until it ends.
	 * @param bundleDir folder of bundle jars
	 * @param extraBundles further bundles, jars or folders
	 * @param runDir folder for configuration, workspace and user areas
	 * @param appArgs arguments for the application
	 * @return what the application returned, or null when it could not run
	 * @throws Exception when the framework cannot start
	 */
	public static Object run(Path bundleDir, List<Path> extraBundles, Path runDir, String... appArgs) throws Exception {
		List<Path> candidates = new ArrayList<Path>();
		try (Stream<Path> s = Files.list(bundleDir)) {
			s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(candidates::add);
		}
		candidates.addAll(extraBundles);

		StringBuilder bundles = new StringBuilder();
		for (Path p : candidates) {
			Manifest mf = manifest(p);
			String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
			String name = bsn == null ? null : bsn.split(";")[0].trim();
			// Jars that are no bundles and the framework itself, already on the class path, are skipped.
			if (name == null || name.equals("org.eclipse.osgi"))
				continue;
			Integer level = AUTOSTART.get(name);
			String suffix = level == null ? "" : level < 0 ? "@start" : "@" + level + ":start";
			if (bundles.length() > 0)
				bundles.append(',');
			bundles.append("reference:").append(p.toAbsolutePath().toUri()).append(suffix);
		}

		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.bundles", bundles.toString());
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.install.area", bundleDir.toAbsolutePath().toUri().toString());
		props.put("osgi.configuration.area", runDir.resolve("configuration").toAbsolutePath().toUri().toString());
		props.put("osgi.instance.area", runDir.resolve("workspace").toAbsolutePath().toUri().toString());
		props.put("osgi.user.area", runDir.resolve("user").toAbsolutePath().toUri().toString());
		props.put("osgi.clean", "true");
		props.put("eclipse.consoleLog", "true");
		props.put("eclipse.application", APPLICATION);
		props.put("osgi.noShutdown", "false");
		EclipseStarter.setInitialProperties(props);
		return EclipseStarter.run(appArgs, null);
	}

	private static Manifest manifest(Path p) throws IOException {
		if (Files.isDirectory(p)) {
			Path mf = p.resolve("META-INF/MANIFEST.MF");
			if (!Files.exists(mf))
				return null;
			try (InputStream in = Files.newInputStream(mf)) {
				return new Manifest(in);
			}
		}
		try (JarFile jar = new JarFile(p.toFile())) {
			return jar.getManifest();
		}
	}

	/**
	 * Usage: java -cp org.eclipse.osgi.jar:classes com.tallarix.rice.dashboardsuite.app.Launcher
	 * [application arguments and data source files]. System properties: dashboard.bundles (folder,
	 * default target/bundles), dashboard.extra (bundles separated by the path separator, default
	 * target/classes), dashboard.run (run folder, default target/run).
	 * @param args the application's arguments
	 * @throws Exception when the framework cannot start
	 */
	public static void main(String[] args) throws Exception {
		List<Path> extra = new ArrayList<Path>();
		for (String e : System.getProperty("dashboard.extra", "target/classes").split(File.pathSeparator)) {
			if (!e.isBlank())
				extra.add(Paths.get(e));
		}
		Object result = run(Paths.get(System.getProperty("dashboard.bundles", "target/bundles")), extra,
				Paths.get(System.getProperty("dashboard.run", "target/run")), args);
		System.exit(result instanceof Integer ? (Integer) result : 13);
	}
}
