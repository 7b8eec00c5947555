// Stand-in: the ImageSolver script that the install checks look for (the stand-in program solves).
