// Stand-in for the Cosmic scheduler's MessageHandler: where a task reports its progress messages.
package kd.bos.schedule.api;

public interface MessageHandler {
}
