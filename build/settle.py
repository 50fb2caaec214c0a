#!/usr/bin/env python3
"""Brings files into the build as they compile. Takes the given files (paths under src/main/java, or
--all for every file) off README.md's list "Files left out", then compiles again and again
(mvn -o compile), each time putting back on the list, with the names it could not resolve, every
file that the compilers reported errors in, until the build passes. Usage:
  build/settle.py [--all] [FILE ...]"""
import os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
readme = os.path.join(root, 'README.md')
ITEM = re.compile(r'^- `([^`]+)`: (.*)$', re.M)

def read():
    head, sec = open(readme).read().split('## Files left out', 1)
    intro = sec.split('\n- `', 1)[0]
    return head, intro, dict(ITEM.findall(sec))

def write(head, intro, items):
    body = ''.join('- `%s`: %s\n' % (p, items[p]) for p in sorted(items))
    open(readme, 'w').write(head + '## Files left out' + intro.rstrip('\n') + '\n\n' + body)

def main(args):
    head, intro, items = read()
    if '--all' in args:
        items = {}
    for f in args:
        items.pop(f, None)
    write(head, intro, items)
    fast = '--all' in args or len(args) > 3  # many files: first settle without Room's processor, which stops at the first bad file
    for rnd in range(50):
        out = subprocess.run(['mvn', '-B', '-o', 'compile'] + (['-Dkapt.phase=none'] if fast else []),
                             cwd=root, capture_output=True, text=True).stdout
        open(os.path.join(root, 'app', 'target', 'settle.log'), 'w').write(out)
        errs = {}
        for m in re.finditer(r'^\[ERROR\] \S*/app/target/src/(\S+?\.(?:kt|java))[:]\s*(?:\(\d+, \d+\)|\[\d+,\d+\]|\d+: error:)\s*(.*)$', out, re.M):
            errs.setdefault(m.group(1), []).append(m.group(2))
        for m in re.finditer(r'^\[ERROR\] \S*/app/target/(?:kaptStubs|generated-sources/kapt)/compile/(\S+?)\.java:\d+: error: (.*)$', out, re.M):
            # Room's processor reports on kapt's Java stubs (or on a generated class that clashes
            # with a hand-written one): blame the source file that declares the class
            cls, msg = m.group(1), m.group(2)
            dup = re.search(r'duplicate class: ([\w.]+)', msg)
            if dup:
                cls = dup.group(1).replace('.', '/')
            for ext in ('.kt', '.java'):
                if os.path.exists(os.path.join(root, 'src', 'main', 'java', cls + ext)):
                    errs.setdefault(cls + ext, []).append(msg)
                    break
        for m in re.finditer(r'class ([\w.$]+), unresolved supertypes: (.*)$', out, re.M):
            parts = m.group(1).replace('$', '.').split('.')
            for n in range(len(parts), 0, -1):
                for ext in ('.kt', '.java'):
                    f = '/'.join(parts[:n]) + ext
                    if os.path.exists(os.path.join(root, 'src', 'main', 'java', f)):
                        errs.setdefault(f, []).append('Unresolved reference: ' + m.group(2).split(',')[0])
        if not errs and 'BUILD SUCCESS' not in out:
            # a compiler crash (e.g. kapt's back end) names the file it failed on without an error line
            for m in re.finditer(r'app/target/src/(\S+?\.(?:kt|java))', out):
                errs.setdefault(m.group(1), []).append('the compiler crashed on it')
        if not errs and fast:
            fast = False
            print('round %d: passes without Room\'s processor; now with it' % rnd, flush=True)
            continue
        if not errs:
            ok = 'BUILD SUCCESS' in out
            print('round %d: %s, %d files left out' % (rnd, 'build passes' if ok else 'BUILD FAILS (see app/target/settle.log)', len(items)))
            return 0 if ok else 1
        for p, msgs in errs.items():
            names = []
            for msg in msgs:
                m = re.search(r'Unresolved reference:? `?(\w+)', msg) or re.search(r'symbol:\s+\w+ (\w+)', msg)
                if m and m.group(1) not in names:
                    names.append(m.group(1))
            items[p] = ('needs ' + ', '.join(names[:5])) if names else \
                'uses files left out (' + msgs[0][:70].replace('`', "'").strip() + ')'
        write(head, intro, items)
        print('round %d: %d more files left out' % (rnd, len(errs)), flush=True)
    return 1

if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
