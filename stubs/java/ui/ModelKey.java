package ui;

/** Framework layer: a key type of the code's model maps (no members are called on it). */
public class ModelKey {
}
