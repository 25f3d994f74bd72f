/*
 * Stand-in for the host platform's SDK: the event after the operation's own work.
 */
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
