// Stand-in for the platform's operator API, which can't be had: the data set of a chart port.
package com.valdarex.tempo.mine.operator.datameta;

public class MineGraphDataSet extends MineDataSet {
}
