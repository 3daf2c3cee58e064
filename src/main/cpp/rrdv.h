// native-lib: what the RRDV analysis (rrdv.cpp) gives its renderer (render.cpp)
#pragma once

#include "common.h"

// A session in an input slot with the per-row values the analysis derives from it
struct Input {
    std::shared_ptr<SessionData> d;
    int cLat = -1, cLon = -1, cAlt = -1, cHead = -1, cAcc = -1, cGear = -1, cPitch = -1, cBoost = -1;
    double altScale = 1, accScale = 1;                // to metres
    std::vector<double> t, dist, speed, gx, gy, alt;  // s, m from start, m/s, G (+ braking), G (+ left), m
    std::vector<bool> fix;                            // the row has a GPS position
    bool accel = false;                               // G forces from accelerometer columns, else from the GPS track
    int refLap = 0;

    int rows() const { return (int)t.size(); }
    int rowAt(double time) const;                     // the last row at or before time (0 before the first)
    double at(const std::vector<double>& v, double time) const;   // v interpolated at time
    double col(int c, double time) const;             // column c interpolated at time, 0 when c < 0
    double length() const { return t.empty() ? 0 : t.back(); }
    int lapCount() const { return (int)d->laps.size(); }
    double lapStart(int lap) const;                   // 0 for lap 0, the lap-th #Lap time, 0 past the count
    double lapTime(int lap) const;                    // the last lap runs to the end of the session
    int lapAt(double time) const;
    void range(int lap, double& start, double& end) const;   // a lap's times; the whole session past 0..count
    double field(int f, double time) const;           // a data field or pseudo-field at time
};

std::shared_ptr<Input> rrdvInput(int slot);           // null when the slot is empty
int rrdvColorForSector(int sector);
int rrdvBlend(int c1, int c2, double ratio1);         // RGB, ratio1 of c1
