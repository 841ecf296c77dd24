// Stand-in for the Cosmic scheduler's JobType.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
