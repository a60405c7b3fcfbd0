/* Stand-in for the IM client SDK (no IM server here): what a message carries. */
package cn.wildfirechat.message;

public abstract class MessageContent {
}
