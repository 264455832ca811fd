/*
 * Tests of the Subversion operations on workspace projects, against a repository made with
 * svnadmin in a temporary folder.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.repository.FesaRepositoryManagement;
import cern.fesa.repository.IFesaRepositoryManagement;
import cern.fesa.repository.SVNUtilities;
import gsi.fesa.labcontrollayer.FesaLabConstants;

public class FesaRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by all tests and used the same way the wizards use it.
	 */
	private final IFesaRepositoryManagement management = new FesaRepositoryManagement();

	private final IWorkspace workspace = ResourcesPlugin.getWorkspace();

	/**
	 * URL of the repository made for the current test.
	 */
	private String repository;

	/**
	 * The user.home value before labInTemporaryHome changed it. It stays null when no lab test
	 * ran, so restoreLab then leaves user.home alone.
	 */
	private String home;

	@Before
	public void createRepository() throws Exception {
		File root = new File(folder.getRoot(), "repo");
		run("svnadmin", "create", root.getPath());
		repository = "file://" + root.getAbsolutePath();
	}

	@After
	public void deleteProjects() throws Exception {
		for (IProject project : workspace.getRoot().getProjects()) {
			// The second flag also deletes each project's folder on disk, so the next test starts
			// with an empty workspace.
			project.delete(true, true, null);
		}
	}

	private static String run(String... command) throws Exception {
		// Error output is merged into the output, so a failing command's message appears in the
		// assertion text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing input means a command that asks for input gets end of file instead of waiting
		// forever.
		process.getOutputStream().close();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			output.write(buffer, 0, n);
		}
		// Any non-zero exit status fails the test, with the command and its output in the message.
		assertEquals(Arrays.toString(command) + ": " + output, 0, process.waitFor());
		// Trimmed, so a command that prints nothing returns "". commitsAndUpdates uses this for a
		// clean svn status.
		return output.toString().trim();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private IProject createProject(String name) throws Exception {
		IProject project = workspace.getRoot().getProject(name);
		project.create(null);
		project.open(null);
		// Written straight to disk, not through the workspace API; the file only has to exist for
		// sharing and checkout.
		write(new File(project.getLocation().toFile(), "src/" + name + ".design"), "<class/>");
		return project;
	}

	/**
	 * The wizards' sequence: share, move, delete with content, check out, import.
	 */
	private IProject shareAndCheckOut(IProject project) throws Exception {
		String name = project.getName();
		management.shareProjectIntoRepository(project, repository);
		management.moveProjectInWorkspace(project, repository);
		// The following assertion requires the project folder to be gone, so the checkout has to
		// recreate it.
		project.delete(true, null);
		assertFalse(new File(workspace.getRoot().getLocation().toFile(), name).exists());
		assertTrue(management.checkoutWorkingCopy(name, repository));
		project = workspace.getRoot().getProject(name);
		// The project is recreated from the .project file that came back with the checkout.
		project.create(workspace.loadProjectDescription(workspace.getRoot().getLocation().append(name).append(
				".project")), null);
		project.open(null);
		return project;
	}

	@Test
	public void sharesProjectAndChecksItOutAgain() throws Exception {
		IProject project = createProject("Shared");
		File directory = project.getLocation().toFile();
		management.shareProjectIntoRepository(project, repository);
		try {
			// Sharing a project that is already shared must fail, with the project name in the
			// message.
			management.shareProjectIntoRepository(project, repository);
			fail("shared twice");
		} catch (FesaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Shared"));
		}
		// Written after sharing, so the checkout below shows that moving the project also brings
		// files added since it was shared.
		write(new File(directory, "late/settings.xml"), "<written-after-sharing/>");
		management.moveProjectInWorkspace(project, repository);
		project.delete(true, null);
		assertFalse(directory.exists());

		assertTrue(management.checkoutWorkingCopy("Shared", repository));
		// After checkout, the project is again in its default workspace location.
		assertEquals(new File(workspace.getRoot().getLocation().toFile(), "Shared"), directory);
		assertTrue(new File(directory, ".svn").isDirectory());
		assertTrue(new File(directory, ".project").isFile());
		assertTrue(new File(directory, "src/Shared.design").isFile());
		assertTrue(new File(directory, "late/settings.xml").isFile());
		assertEquals(repository + "/Shared", run("svn", "info", "--show-item", "url", directory.getPath()));
	}

	@Test
	public void setsIgnoreList() throws Exception {
		File directory = shareAndCheckOut(createProject("Ignoring")).getLocation().toFile();
		// The names to ignore are passed as newline-separated text appended to the folder path.
		// The property read back must equal that text exactly.
		management.add2SVNIgnore(new File(directory.getPath() + File.separator + "generated\nbin\nMakefile"));
		assertEquals("generated\nbin\nMakefile", run("svn", "propget", "svn:ignore", directory.getPath()));
	}

	@Test
	public void commitsAndUpdates() throws Exception {
		IProject project = shareAndCheckOut(createProject("Committing"));
		File directory = project.getLocation().toFile();
		management.add2SVNIgnore(new File(directory.getPath() + File.separator + "generated"));
		write(new File(directory, "src/Committing.cpp"), "// code");
		write(new File(directory, "generated/cpp/Generated.cpp"), "// generated");
		management.commitChanges2SVN(project, "Update SVN ignore settings");
		String url = repository + "/Committing";
		List<String> files = Arrays.asList(run("svn", "list", "-R", url).split("\n"));
		assertTrue(files.toString(), files.contains("src/Committing.cpp"));
		// "generated" is ignored, so the commit must leave it out of the repository even though a
		// file was written into it.
		assertFalse(files.toString(), files.contains("generated/"));
		assertTrue(run("svn", "log", "-l", "1", url).contains("Update SVN ignore settings"));
		// An empty status means the commit left nothing modified or unversioned that svn status
		// would show; ignored files are not listed.
		assertTrue(run("svn", "status", directory.getPath()).length() == 0);

		File other = new File(folder.getRoot(), "other");
		// A second working copy commits a file, so the update below has a new head revision to
		// fetch.
		run("svn", "checkout", url, other.getPath());
		write(new File(other, "src/Other.cpp"), "// other");
		run("svn", "add", new File(other, "src/Other.cpp").getPath());
		run("svn", "commit", "-m", "other", other.getPath());
		management.update2HeadRevision(project);
		assertTrue(new File(directory, "src/Other.cpp").isFile());
		// After the update, the working copy's revision must equal the head revision of the
		// repository.
		assertEquals(run("svn", "info", "--show-item", "revision", url), run("svn", "info", "--show-item",
				"revision", directory.getPath()));
	}

	@Test
	public void checksWhetherURLExists() throws Exception {
		run("svn", "mkdir", "-m", "existing", repository + "/Existing");
		assertTrue(SVNUtilities.checkProjectInRepository(repository + File.separator + "Existing", "", ""));
		assertTrue(SVNUtilities.checkProjectInRepository(repository + File.separator + "Existing", "user", "secret"));
		// A missing path inside an existing repository gives false, not an error.
		assertFalse(SVNUtilities.checkProjectInRepository(repository + File.separator + "Missing", "", ""));
		try {
			// When there is no repository at all at the URL, an error is expected instead. Its
			// message must contain the Subversion code E170013.
			SVNUtilities.checkProjectInRepository(repository + "-none" + File.separator + "Existing", "", "");
			fail("no repository there");
		} catch (FesaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("E170013"));
		}
	}

	/**
	 * Points the lab settings at a home folder in the temporary folder.
	 */
	private FesaLabConfigurator labInTemporaryHome() throws Exception {
		home = System.getProperty("user.home");
		// The configurator is initialized again after the change, so the lab settings are read
		// from the temporary home.
		System.setProperty("user.home", folder.getRoot().getAbsolutePath());
		FesaConfigurator.getInstance().initialize();
		return FesaConfigurator.getInstance().getLabConfigurator();
	}

	@After
	public void restoreLab() throws Exception {
		// The static flags are reset after every test, because
		// refusesDeliveryOfClassNotInRepository sets them and they would otherwise affect later
		// tests.
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = false;
		FesaLabConstants.FESA_DONTGENERATE = false;
		FesaLabConstants.FESA_DONTCOMPILE = false;
		if (home != null) {
			System.setProperty("user.home", home);
			FesaConfigurator.getInstance().initialize();
		}
	}

	@Test
	public void createsLocalRepositoriesOfLabSettings() throws Exception {
		FesaLabConfigurator lab = labInTemporaryHome();
		String[] urls = { lab.getSVNrepoClass(), lab.getSVNrepoDeployUnit() };
		for (String url : urls) {
			File directory = new File(new URI(url));
			// Both lab repository URLs must point under the temporary home and must not exist yet.
			assertTrue(url, directory.getPath().startsWith(folder.getRoot().getPath()));
			assertFalse(url, directory.exists());
		}
		SVNUtilities.createRepositoryLocations();
		for (String url : urls) {
			// Both created locations must be readable as repositories, with no project in them
			// yet.
			assertTrue(url, SVNUtilities.checkProjectInRepository(url, "", ""));
			assertFalse(url, SVNUtilities.checkProjectInRepository(url + "/Missing", "", ""));
		}
		String uuid = run("svnlook", "uuid", new File(new URI(urls[0])).getPath());
		// A second call must keep the existing repository, as its unchanged UUID shows.
		SVNUtilities.createRepositoryLocations();
		assertEquals(uuid, run("svnlook", "uuid", new File(new URI(urls[0])).getPath()));
	}

	@Test
	public void refusesDeliveryOfClassNotInRepository() throws Exception {
		FesaLabConfigurator lab = labInTemporaryHome();
		SVNUtilities.createRepositoryLocations();
		File classDirectory = new File(folder.getRoot(), "Missing");
		write(new File(classDirectory, "src/Missing.design"), "<class/>");
		FesaClass fesaClass = new FesaClass();
		fesaClass.setName("Missing");
		try {
			FesaConfigurator.getInstance().getClassManagement().deliverFESAClass(fesaClass, lab.getCpu(),
					new File(classDirectory, "src"));
			fail("delivered a class that is not in the repository");
		} catch (FesaException e) {
			// The error names the repository URL of the missing class. The next check shows that
			// nothing was generated before the refusal.
			assertTrue(e.getMessage(), e.getMessage().contains(lab.getSVNrepoClass() + "/Missing"));
		}
		assertEquals(Arrays.asList("src"), Arrays.asList(classDirectory.list()));

		// With the repository check, generation and build all turned off, delivery may still fail
		// later. Any failure must then have nothing to do with the repository.
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = true;
		FesaLabConstants.FESA_DONTGENERATE = true;
		FesaLabConstants.FESA_DONTCOMPILE = true;
		try {
			FesaConfigurator.getInstance().getClassManagement().deliverFESAClass(fesaClass, lab.getCpu(),
					new File(classDirectory, "src"));
		} catch (FesaException e) {
			assertFalse(e.getMessage(), e.getMessage().contains(lab.getSVNrepoClass()));
		}
	}
}
