/* Native stand-in for the face tracker and GL renderer (see README). */
