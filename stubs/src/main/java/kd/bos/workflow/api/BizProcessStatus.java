// Stand-in for the Cosmic workflow's BizProcessStatus: where a bill's approval process stands, and who is to act.
package kd.bos.workflow.api;

public class BizProcessStatus {

    private final String currentNodeName;
    private final String participantName;

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
