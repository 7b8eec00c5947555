# Shared by the PixInsight and ASTAP stand-ins (sourced): solves one image with astrometry.net's
# solve-field and sets the solution in FITS convention (rows from the bottom) as shell variables.
# solve IMAGE WORKDIR SCALE_UNITS SCALE_LOW SCALE_HIGH [RA DEC RADIUS] -> 0 when solved; sets
# imagew imageh crval1 crval2 crpix1 crpix2 cd11 cd12 cd21 cd22.
solve() {
  local image=$1 dir=$2 units=$3 low=$4 high=$5 ra=${6:-} dec=${7:-} radius=${8:-}
  local name base
  name=$(basename "$image")
  base=$dir/${name%.*}
  local args=(--no-plots --overwrite --dir "$dir" --crpix-center --no-tweak --cpulimit 120
    --scale-units "$units" --scale-low "$low" --scale-high "$high")
  [ -n "$ra" ] && args+=(--ra "$ra" --dec "$dec" --radius "$radius")
  solve-field "${args[@]}" "$image" >"$dir/solve-field.log" 2>&1
  [ -f "$base.solved" ] || return 1
  eval "$(wcsinfo "$base.wcs" | awk '$1 ~ /^(imagew|imageh|crval0|crval1|crpix0|crpix1|cd11|cd12|cd21|cd22)$/ { print "w_" $1 "=" $2 }')"
  imagew=$w_imagew imageh=$w_imageh crval1=$w_crval0 crval2=$w_crval1 crpix1=$w_crpix0 crpix2=$w_crpix1
  cd11=$w_cd11 cd12=$w_cd12 cd21=$w_cd21 cd22=$w_cd22
  case "${name,,}" in
    *.fit|*.fits|*.fts) ;;
    # solve-field counts the rows of other images from the top: turn them to FITS rows.
    *) read -r crpix2 cd12 cd22 < <(awk -v h="$imageh" -v p="$crpix2" -v a="$cd12" -v b="$cd22" \
         'BEGIN { printf "%.10g %.12g %.12g\n", h + 1 - p, -a, -b }') ;;
  esac
}

# Height in pixels of a PNG, JPEG, TIFF or FITS image (netpbm).
image_height() {
  local convert
  case "${1,,}" in
    *.png) convert=pngtopnm ;;
    *.jpg|*.jpeg) convert=jpegtopnm ;;
    *.tif|*.tiff) convert=tifftopnm ;;
    *) convert=fitstopnm ;;
  esac
  "$convert" "$1" 2>/dev/null | pnmfile | sed -n 's/.* by \([0-9]*\).*/\1/p'
}
