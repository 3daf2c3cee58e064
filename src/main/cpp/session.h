// native-lib: what the session files (session.cpp) and the recorder (datahub.cpp) share
#pragma once

#include "common.h"

#include <cstdio>

// The fixed columns that begin every session row (common.h, "Session files"). Rows are kept in metric units
// (m, km/h) and converted when they are written in imperial units.
enum { ColTime, ColUtc, ColLap, ColSector, ColPredicted, ColLat, ColLon, ColAlt, ColSpeed, ColHeading, ColAccuracy,
       ColAccelX, ColAccelY, ColAccelZ, ColGpsUpdate, ColCount };
std::string columnName(int col, bool metric);
double columnValue(int col, double metricValue, bool metric);

// Splits "Log-YYYYMMDD-HHMMSS <title>[.<ext>]" (a file name, or a path ending in one) into its date part and its
// title; false when the name doesn't have that form
bool sessionNameParse(const std::string& name, std::string& dateTime, std::string& title);
// One line of numbers, comma separated
void writeRow(FILE* f, const std::vector<double>& row);
