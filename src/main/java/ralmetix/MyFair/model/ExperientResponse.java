/*
 * Mirrors a JSON reply parsed by Gson: a success flag, an array of messages, lead details and
 * demographic entries. It has no logic, and callers read the getters after parsing.
 */
package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

public class ExperientResponse {
    /**
     * A boolean stays false when the JSON lacks it. The array and object fields stay null when
     * absent, so null has to be handled before iterating.
     */
    @Expose
    private boolean Success;

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    @Expose
    private ExperientMessageInfo[] Messages;

    public ExperientMessageInfo[] getMessages() {
        return Messages;
    }

    public void setMessages(ExperientMessageInfo[] messages) {
        Messages = messages;
    }

    @Expose
    private ExperientLeadInfo LeadInfo;

    public ExperientLeadInfo getLeadInfo() {
        return LeadInfo;
    }

    public void setLeadInfo(ExperientLeadInfo leadInfo) {
        LeadInfo = leadInfo;
    }

    @Expose
    private ExperientDemographic[] Demographics;

    public ExperientDemographic[] getDemographics() {
        return Demographics;
    }

    public void setDemographics(ExperientDemographic[] demographics) {
        Demographics = demographics;
    }
}
