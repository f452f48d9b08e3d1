#!/bin/sh
# Starts the IIP image server (Debian's iipimage-server behind lighttpd) on
# 127.0.0.1:${IIP_PORT:-8095}, serving the sample images, which it makes the
# first time with libvips-tools. Stop it with: kill $(cat server/run/lighttpd.pid)
set -e
cd "$(dirname "$0")"
RUN="$(pwd)/run"
PORT="${IIP_PORT:-8095}"
mkdir -p "$RUN"
if [ ! -f "$RUN/small.tif" ]; then
  python3 make_samples.py "$RUN"
  # a panorama too narrow to be shown (under 500 pixels)
  vips resize "$RUN/pano.ppm" "$RUN/small.ppm" 0.2
  for name in flat object pano small; do
    vips tiffsave "$RUN/$name.ppm" "$RUN/$name.tif" --tile --tile-width 64 --tile-height 64 \
      --pyramid --compression jpeg
  done
  vips copy "$RUN/hotspot.ppm" "$RUN/hotspot.png"
  rm -f "$RUN"/*.ppm
fi
cat > "$RUN/lighttpd.conf" <<CONF
server.document-root = "$RUN"
server.bind = "127.0.0.1"
server.port = $PORT
server.pid-file = "$RUN/lighttpd.pid"
server.errorlog = "$RUN/lighttpd.log"
server.modules = ( "mod_fastcgi" )
fastcgi.server = ( "/fcgi-bin/iipsrv.fcgi" => ((
  "socket" => "$RUN/iipsrv.socket",
  "check-local" => "disable",
  "min-procs" => 1,
  "max-procs" => 1,
  "bin-path" => "/usr/lib/iipimage-server/iipsrv.fcgi",
  "bin-environment" => ( "FILESYSTEM_PREFIX" => "$RUN/", "LOGFILE" => "$RUN/iipsrv.log", "VERBOSITY" => "1" )
)) )
CONF
if [ -f "$RUN/lighttpd.pid" ] && kill -0 "$(cat "$RUN/lighttpd.pid")" 2>/dev/null; then
  kill "$(cat "$RUN/lighttpd.pid")"; sleep 1
fi
lighttpd -f "$RUN/lighttpd.conf"
for i in 1 2 3 4 5 6 7 8 9 10; do
  if python3 -c "import urllib.request,sys; urllib.request.urlopen('http://127.0.0.1:$PORT/fcgi-bin/iipsrv.fcgi/?FIF=flat.tif&OBJ=Max-size', timeout=2)" 2>/dev/null; then
    echo "IIP server on http://127.0.0.1:$PORT/fcgi-bin/iipsrv.fcgi"; exit 0
  fi
  sleep 1
done
echo "IIP server did not answer; see $RUN/lighttpd.log" >&2; exit 1
