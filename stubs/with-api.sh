# Starts the API server stand-in (stubs/ApiServer.java) on 127.0.0.1:8888, runs the given command, then stops it.
java stubs/ApiServer.java 8888 &
api=$!
for i in $(seq 60); do (: </dev/tcp/127.0.0.1/8888) 2>/dev/null && break; sleep 1; done
"$@"
r=$?
kill $api
exit $r
