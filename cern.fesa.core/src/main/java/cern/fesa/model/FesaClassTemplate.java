/*
 * A class-design template file: its name and description as offered to the user, and where it is.
 */
package cern.fesa.model;

public class FesaClassTemplate {

	private final String templateName;

	private final String description;

	private final String path;

	private final String fileName;

	public FesaClassTemplate(String templateName, String description, String path, String fileName) {
		this.templateName = templateName;
		this.description = description;
		this.path = path;
		this.fileName = fileName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getDescription() {
		return description;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}
}
