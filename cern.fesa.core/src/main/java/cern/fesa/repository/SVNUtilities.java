/*
 * Subversion helpers: the lab's repository locations, the existence check of a project in a
 * repository, and the running of the svn and svnadmin commands (with the repository login when one
 * is set; svn's error text becomes the FesaException message).
 */
package cern.fesa.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.model.FesaException;

public final class SVNUtilities {

	private static final Logger LOGGER = Logger.getLogger(SVNUtilities.class);

	static final String SVN = "svn";

	private static final String SVNADMIN = "svnadmin";

	private static final String FILE_URL = "file:";

	/** svn's codes for a path that is not in the repository (info and list) */
	private static final String[] NOT_FOUND_CODES = { "W170000", "E170000", "W160013", "E160013" };

	private SVNUtilities() {
	}

	/**
	 * Sets up the class and deploy-unit repositories of the lab settings: a local (file://)
	 * repository whose folder does not exist yet is created with svnadmin. A repository that cannot
	 * be created is logged; the svn commands on it then fail with svn's error.
	 */
	public static void createRepositoryLocations() {
		FesaLabConfigurator labConfigurator = FesaConfigurator.getInstance().getLabConfigurator();
		for (String url : new String[] { labConfigurator.getSVNrepoClass(), labConfigurator.getSVNrepoDeployUnit() }) {
			if (url == null || url.trim().length() == 0) {
				LOGGER.warn("No repository location in the lab settings");
				continue;
			}
			url = url.trim();
			if (!url.startsWith(FILE_URL)) {
				LOGGER.info("Repository location " + url);
				continue;
			}
			try {
				File folder = new File(new URI(url));
				if (folder.exists()) {
					LOGGER.info("Local repository " + folder);
				} else {
					LOGGER.info("Creating the local repository " + folder);
					File parent = folder.getAbsoluteFile().getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new FesaException(FesaException.FESA_FILE_NOT_WRITTEN, new String[] { parent.getPath() });
					}
					run(null, null, null, SVNADMIN, "create", folder.getAbsolutePath());
				}
			} catch (URISyntaxException e) {
				LOGGER.error("Invalid repository location " + url + ": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				LOGGER.error("Invalid repository location " + url + ": " + e.getMessage());
			} catch (FesaException e) {
				LOGGER.error("The repository " + url + " cannot be created: " + e.getMessage());
			}
		}
	}

	/**
	 * Whether the URL exists in its repository. An unreachable repository or a refused login is a
	 * FesaException with svn's message.
	 */
	public static boolean checkProjectInRepository(String url, String login, String password) throws FesaException {
		List<String> command = new ArrayList<String>(Arrays.asList(SVN, "info", "--depth", "empty", url));
		Result result = execute(null, login, password, command);
		if (result.exitCode == 0) {
			return true;
		}
		for (String code : NOT_FOUND_CODES) {
			if (result.output.contains(code)) {
				LOGGER.debug(url + " is not in the repository");
				return false;
			}
		}
		throw failure(command, result);
	}

	/**
	 * Runs svn with the login and password of the repository configurator.
	 */
	static String svn(File directory, String... arguments) throws FesaException {
		FesaRepositoryConfigurator repositoryConfigurator = FesaConfigurator.getInstance().getRepositoryConfigurator();
		String[] command = new String[arguments.length + 1];
		command[0] = SVN;
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		return run(directory, repositoryConfigurator.getLogin(), repositoryConfigurator.getPassword(), command);
	}

	/**
	 * Runs a command in directory (null: the current one) and returns its output; a non-zero exit
	 * code is a FesaException with the output.
	 */
	private static String run(File directory, String login, String password, String... command)
			throws FesaException {
		List<String> commandList = new ArrayList<String>(Arrays.asList(command));
		Result result = execute(directory, login, password, commandList);
		if (result.exitCode != 0) {
			throw failure(commandList, result);
		}
		return result.output;
	}

	/**
	 * svn runs non-interactively; a login, when set, is passed with the password given on the
	 * standard input (so it appears in no process list) and not cached.
	 */
	private static Result execute(File directory, String login, String password, List<String> command)
			throws FesaException {
		boolean svn = SVN.equals(command.get(0));
		boolean withLogin = svn && login != null && login.length() > 0;
		List<String> line = new ArrayList<String>(command);
		if (svn) {
			line.add(1, "--non-interactive");
			if (withLogin) {
				line.addAll(2, Arrays.asList("--username", login, "--password-from-stdin", "--no-auth-cache"));
			}
		}
		LOGGER.debug("Running " + command + (directory == null ? "" : " in " + directory));
		ProcessBuilder builder = new ProcessBuilder(line);
		builder.directory(directory);
		builder.redirectErrorStream(true);
		try {
			Process process = builder.start();
			OutputStream stdin = process.getOutputStream();
			try {
				if (withLogin) {
					stdin.write((password == null ? "" : password).getBytes());
					stdin.write('\n');
				}
			} finally {
				stdin.close();
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream stdout = process.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n = stdout.read(buffer); n >= 0; n = stdout.read(buffer)) {
					output.write(buffer, 0, n);
				}
			} finally {
				stdout.close();
			}
			return new Result(process.waitFor(), output.toString().trim());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(command.get(0) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FesaException(command.get(0) + " interrupted");
		}
	}

	private static FesaException failure(List<String> command, Result result) {
		LOGGER.error(command + " failed (" + result.exitCode + "): " + result.output);
		return new FesaException(result.output.length() > 0 ? result.output : command.get(0) + " failed with exit code "
				+ result.exitCode);
	}

	private static class Result {

		private final int exitCode;

		private final String output;

		Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}
}
