/*
 * Stand-in for the host platform's SDK: the event before the operation's own work.
 */
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
