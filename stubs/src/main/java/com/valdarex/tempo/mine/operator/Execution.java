// Stand-in for the platform's operator API, which can't be had: the run context handed to an operator.
package com.valdarex.tempo.mine.operator;

public class Execution {
}
