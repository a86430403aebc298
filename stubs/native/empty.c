/* Stand-in for the PAX native libraries that jaldevan.pl.npf.Npf loads: an empty translation unit,
   built under each library name so System.loadLibrary finds them (the Java stand-ins in stubs/com/pax do the work). */
