/*
 * Repository credentials and the share-new-projects flag.
 */
package cern.fesa.controllayer;

public class FesaRepositoryConfigurator {

	private String login = "";

	private String password = "";

	/**
	 * Starts false. This class has a setter for it but no getter.
	 */
	private boolean shareAutomatically;

	public String getLogin() {
		return login;
	}

	/**
	 * A null login or password is stored as the empty string, so the getters never return null.
	 */
	public void setLogin(String login) {
		this.login = login == null ? "" : login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public void setShareAutomatically(boolean shareAutomatically) {
		this.shareAutomatically = shareAutomatically;
	}
}
