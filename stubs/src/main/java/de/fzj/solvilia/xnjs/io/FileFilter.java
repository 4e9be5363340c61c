package de.fzj.solvilia.xnjs.io;

/**
 * Stand-in for the execution engine's storage type of that name (no member is used).
 */
public class FileFilter {
}
