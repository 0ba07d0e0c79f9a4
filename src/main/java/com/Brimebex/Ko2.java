/*
 * Extends the Ko coordinate with time, altitude, pulse and temperature. It is Serializable under a
 * fixed serialVersionUID, so changing its fields affects reading previously serialized objects.
 */
package com.Brimebex;

import java.io.Serializable;

public class Ko2 extends Ko implements Serializable{ // Koordinate mit Zeit und Hoehe
    private static final long serialVersionUID = 2L;

    public long Zeit=0;
    public int Hohe=0; //Altitude;
    public int Puls=0; //Pulsfrequenz
    public int Temperatur=0; // Temperatur

    public Ko2(){X=0;Y=0;Z=0;Zeit=0;}
    public Ko2(double _X, double _Y){X= _X; Y= _Y; Z=0; Zeit=0;}
    public Ko2(double _X, double _Y, int _Z){X= _X; Y= _Y; Z = _Z; Zeit=0;}
    public Ko2(Ko Source){X= Source.X; Y= Source.Y; Z = Source.Z; Zeit = 0;Hohe=0;Puls=0;Temperatur=0;} // Constructor
    public void CopyFrom(Ko2 Source){X= Source.X; Y= Source.Y; Z = Source.Z; Zeit = Source.Zeit; Hohe=Source.Hohe; Puls=Source.Puls; Temperatur=Source.Temperatur;}
    /**
     * Java picks the overload from the argument's static type, so a Ko2 held in a Ko variable
     * comes here and loses its time, altitude, pulse and temperature.
     */
    @Override
    public void CopyFrom(Ko Source){X= Source.X; Y= Source.Y; Z = Source.Z; Zeit = 0; Hohe=0; Puls=0; Temperatur=0;}
}
