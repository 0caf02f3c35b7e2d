/*
 * Step that XStream writes as step-preview, and whose preview text is serialized.
 */
package com.torrotro.deployit.engine.tasker;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("step-preview")
public class PreviewStepAdapter extends TaskStep {

    /**
     * The copy in TaskStep is transient, so XStream skips it; this non-transient copy is what puts
     * the preview into the XML.
     */
    private final String preview;

    public PreviewStepAdapter(TaskStep step) {
        super(step.getDescription(), step.getPreview());
        this.preview = step.getPreview();
    }
}
