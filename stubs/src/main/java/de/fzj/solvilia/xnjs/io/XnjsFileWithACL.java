package de.fzj.solvilia.xnjs.io;

/**
 * Stand-in for the execution engine's description of a file with its access control list.
 */
public interface XnjsFileWithACL extends XnjsFile {
}
