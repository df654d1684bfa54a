package net;

/** The deadline of a Call's reads or writes; nothing calls its members. */
public class Timeout {
}
