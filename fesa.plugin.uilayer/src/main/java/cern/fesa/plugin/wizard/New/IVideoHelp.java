package cern.fesa.plugin.wizard.New;

/**
 * A wizard with a help video; the title is turned into a URL by FesaPluginUtils.launchVideo.
 */
public interface IVideoHelp {

	String getVideoFile();

	void setVideoFile(String videoFile);
}
